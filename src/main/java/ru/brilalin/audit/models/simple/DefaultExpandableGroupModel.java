/*
 * Generic expandable group whose children are Parcelable, for the expandable RecyclerView library.
 * It is built either from a title with a child list or restored from a Parcel.
 */
package ru.brilalin.audit.models.simple;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.List;

public class DefaultExpandableGroupModel<T extends Parcelable> extends ExpandableGroup<T> {

    public DefaultExpandableGroupModel(String title, List<T> childItems) {
        super(title, childItems);
    }

    protected DefaultExpandableGroupModel(Parcel in) {
        super(in);
    }
}
