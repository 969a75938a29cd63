/*
 * Converts a nullable collection of conversation messages to and from an Android Parcel as a
 * Parceler converter. The layout is an int count, with -1 for null, then one Parceler-wrapped
 * Parcelable per message; fromParcel must read that same layout in the same order.
 */
package ru.brilalin.audit.helpers.parcel;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.parceler.ParcelConverter;
import org.parceler.Parcels;

import ru.brilalin.audit.models.ConversationMessage;

public class ConversationMessageListParcelConverter implements ParcelConverter<Collection<ConversationMessage>> {

	@Override
	public void toParcel(Collection<ConversationMessage> input, Parcel dest) {
		if (input == null) {
			dest.writeInt(-1);
		} else {
			dest.writeInt(input.size());
			for (ConversationMessage message : input) {
				dest.writeParcelable(Parcels.wrap(message), 0);
			}
		}
	}

	@Override
	public Collection<ConversationMessage> fromParcel(Parcel in) {
		int size = in.readInt();
		if (size < 0) {
			return null;
		}

		// Messages come back in written order in a new ArrayList, whatever collection type was
		// written.
		List<ConversationMessage> list = new ArrayList<>();
		for (int i=0; i<size; i++) {
			list.add(Parcels.<ConversationMessage>unwrap(in.readParcelable(ConversationMessage.class.getClassLoader())));
		}
		return list;
	}
}
