/*
 * Flattens a nullable collection of missions into a Parcel as a count, with -1 for null, followed
 * by each mission wrapped by Parceler. fromParcel reads the same sequence back into an ArrayList.
 */
package ru.brilalin.audit.helpers.parcel;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.parceler.ParcelConverter;
import org.parceler.Parcels;

import ru.brilalin.audit.models.mission.Mission;

public class MissionListParcelConverter implements ParcelConverter<Collection<Mission>> {

	@Override
	public void toParcel(Collection<Mission> input, Parcel dest) {
		if (input == null) {
			dest.writeInt(-1);
		} else {
			dest.writeInt(input.size());
			for (Mission mission : input) {
				dest.writeParcelable(Parcels.wrap(mission), 0);
			}
		}
	}

	@Override
	public Collection<Mission> fromParcel(Parcel in) {
		int size = in.readInt();
		if (size < 0) {
			return null;
		}

		List<Mission> list = new ArrayList<>();
		for (int i=0; i<size; i++) {
			list.add(Parcels.<Mission>unwrap(in.readParcelable(Mission.class.getClassLoader())));
		}
		return list;
	}
}
