/*
 * Writes a nullable collection of mission blocks into a Parcel and reads it back for Parceler. The
 * layout is a count, with -1 for null, then each block wrapped as a Parcelable, read back in that
 * order.
 */
package ru.brilalin.audit.helpers.parcel;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.parceler.ParcelConverter;
import org.parceler.Parcels;

import ru.brilalin.audit.models.mission.MissionBlock;

public class MissingBlockListParcelConverter implements ParcelConverter<Collection<MissionBlock>> {

	@Override
	public void toParcel(Collection<MissionBlock> input, Parcel dest) {
		if (input == null) {
			dest.writeInt(-1);
		} else {
			dest.writeInt(input.size());
			for (MissionBlock block : input) {
				dest.writeParcelable(Parcels.wrap(block), 0);
			}
		}
	}

	@Override
	public Collection<MissionBlock> fromParcel(Parcel in) {
		int size = in.readInt();
		// A negative count restores null, while a count of 0 gives an empty list, so null and
		// empty survive the round trip as different values.
		if (size < 0) {
			return null;
		}

		List<MissionBlock> list = new ArrayList<>();
		for (int i=0; i<size; i++) {
			list.add(Parcels.<MissionBlock>unwrap(in.readParcelable(MissionBlock.class.getClassLoader())));
		}
		return list;
	}
}
