/*
 * Flattens a Mission into an Android Parcel field by field and rebuilds it from one, reading and
 * writing its private fields by name through InjectionUtil. Android calls writeToParcel on a
 * wrapper built by the constructor, which hands off to the static write. CREATOR.createFromParcel
 * calls the static read and wraps the result. Both static methods share an IdentityCollection that
 * maps each instance to an integer key, so an instance met twice is written in full once and
 * afterwards only as its key. read must take values off the parcel in exactly the order write put
 * them on, including every null flag and boolean int.
 */
package ru.brilalin.audit.models.mission;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.dao.ForeignCollection;

import java.util.Date;

import org.parceler.IdentityCollection;
import org.parceler.InjectionUtil;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import ru.brilalin.audit.models.ConversationMessage;
import ru.brilalin.audit.models.User;

/**
 * Wraps one Mission so it can travel as a Parcelable, and getParcel hands that same reference
 * back. The suppressed warnings cover the boxing, unboxing and single-use locals used throughout.
 */
@SuppressWarnings({"ALL", "UnnecessaryLocalVariable", "UnnecessaryBoxing", "UnnecessaryUnboxing"})
public class Mission$$Parcelable
        implements Parcelable, ParcelWrapper<ru.brilalin.audit.models.mission.Mission> {

    // The wrapped mission. Only the constructor assigns it, and writeToParcel and getParcel read
    // it.
    private ru.brilalin.audit.models.mission.Mission mission$$0;

    // Keeps the reference without copying, so any change made to the mission before writeToParcel
    // runs is what gets written.
    public Mission$$Parcelable(ru.brilalin.audit.models.mission.Mission mission$$2) {
        mission$$0 = mission$$2;
    }

    // Zero declares that nothing in this parcel is a file descriptor.
    public int describeContents() {
        return 0;
    }

    // Starts a fresh IdentityCollection for each top-level write, so key numbering starts anew per
    // parcel.
    public void writeToParcel(Parcel parcel$$0, int flags) {
        write(mission$$0, parcel$$0, flags, new IdentityCollection());
    }

    // Writes the identity key first, then either nothing more (the instance is already in this
    // parcel) or every field in a fixed order that read mirrors one to one. flags is only passed
    // on to the nested User parcelable.
    public static void write(ru.brilalin.audit.models.mission.Mission mission$$1, Parcel parcel$$0, int flags, IdentityCollection identityMap$$0) {
        // getKey gives -1 when this instance has not yet been written into the current parcel.
        int identity$$0 = identityMap$$0.getKey(mission$$1);
        if (identity$$0 != -1) {
            // A repeat reference costs one int, and read turns it back into the instance it
            // already built.
            parcel$$0.writeInt(identity$$0);
        } else {
            // put registers the instance and returns its new key. The key goes ahead of the fields
            // so read can register the object before it parses them.
            parcel$$0.writeInt(identityMap$$0.put(mission$$1));
            // Strings and Dates are written directly because Parcel records their null state
            // itself.
            parcel$$0.writeString(InjectionUtil.<String>getField(java.lang.String.class, ru.brilalin.audit.models.mission.Mission.class, mission$$1, "customerPointName"));
            // Nullable wrappers carry a flag int: -1 alone for null, or 1 followed by the value.
            // For example, a null runLatitude costs one int, and read, seeing -1, does not call
            // readDouble.
            if (InjectionUtil.<Double>getField(java.lang.Double.class, ru.brilalin.audit.models.mission.Mission.class, mission$$1, "runLatitude") == null) {
                parcel$$0.writeInt(-1);
            } else {
                parcel$$0.writeInt(1);
                parcel$$0.writeDouble(InjectionUtil.<Double>getField(java.lang.Double.class, ru.brilalin.audit.models.mission.Mission.class, mission$$1, "runLatitude").doubleValue());
            }
            // Primitive booleans are fetched as boolean.class and written as 1 or 0, and read
            // treats only 1 as true.
            parcel$$0.writeInt(InjectionUtil.<Boolean>getField(boolean.class, ru.brilalin.audit.models.mission.Mission.class, mission$$1, "shouldCheckExecutionTime") ? 1 : 0);
            // Primitive int and double fields cannot be null, so they are written bare with no
            // flag, and latitude just below follows the same rule.
            parcel$$0.writeInt(InjectionUtil.<Integer>getField(int.class, ru.brilalin.audit.models.mission.Mission.class, mission$$1, "checkDistance"));
            parcel$$0.writeDouble(InjectionUtil.<Double>getField(double.class, ru.brilalin.audit.models.mission.Mission.class, mission$$1, "latitude"));
            if (InjectionUtil.<Long>getField(java.lang.Long.class, ru.brilalin.audit.models.mission.Mission.class, mission$$1, "customIdentifier") == null) {
                parcel$$0.writeInt(-1);
            } else {
                parcel$$0.writeInt(1);
                parcel$$0.writeLong(InjectionUtil.<Long>getField(java.lang.Long.class, ru.brilalin.audit.models.mission.Mission.class, mission$$1, "customIdentifier").longValue());
            }
            // Dates go through Java serialization, and read casts the object back to Date at the
            // same position.
            parcel$$0.writeSerializable(InjectionUtil.<Date>getField(java.util.Date.class, ru.brilalin.audit.models.mission.Mission.class, mission$$1, "executionDate"));
            parcel$$0.writeString(InjectionUtil.<String>getField(java.lang.String.class, ru.brilalin.audit.models.mission.Mission.class, mission$$1, "description"));
            parcel$$0.writeString(InjectionUtil.<String>getField(java.lang.String.class, ru.brilalin.audit.models.mission.Mission.class, mission$$1, "title"));
            if (InjectionUtil.<Double>getField(java.lang.Double.class, ru.brilalin.audit.models.mission.Mission.class, mission$$1, "finishLatitude") == null) {
                parcel$$0.writeInt(-1);
            } else {
                parcel$$0.writeInt(1);
                parcel$$0.writeDouble(InjectionUtil.<Double>getField(java.lang.Double.class, ru.brilalin.audit.models.mission.Mission.class, mission$$1, "finishLatitude").doubleValue());
            }
            parcel$$0.writeString(InjectionUtil.<String>getField(java.lang.String.class, ru.brilalin.audit.models.mission.Mission.class, mission$$1, "missionsTemplatesId"));
            parcel$$0.writeSerializable(InjectionUtil.<Date>getField(java.util.Date.class, ru.brilalin.audit.models.mission.Mission.class, mission$$1, "dateStart"));
            if (InjectionUtil.<Integer>getField(java.lang.Integer.class, ru.brilalin.audit.models.mission.Mission.class, mission$$1, "basepointTimezone") == null) {
                parcel$$0.writeInt(-1);
            } else {
                parcel$$0.writeInt(1);
                parcel$$0.writeInt(InjectionUtil.<Integer>getField(java.lang.Integer.class, ru.brilalin.audit.models.mission.Mission.class, mission$$1, "basepointTimezone").intValue());
            }
            parcel$$0.writeString(InjectionUtil.<String>getField(java.lang.String.class, ru.brilalin.audit.models.mission.Mission.class, mission$$1, "imageUrl"));
            if (InjectionUtil.<Long>getField(java.lang.Long.class, ru.brilalin.audit.models.mission.Mission.class, mission$$1, "finishTimestamp") == null) {
                parcel$$0.writeInt(-1);
            } else {
                parcel$$0.writeInt(1);
                parcel$$0.writeLong(InjectionUtil.<Long>getField(java.lang.Long.class, ru.brilalin.audit.models.mission.Mission.class, mission$$1, "finishTimestamp").longValue());
            }
            parcel$$0.writeSerializable(InjectionUtil.<Date>getField(java.util.Date.class, ru.brilalin.audit.models.mission.Mission.class, mission$$1, "expireDate"));
            if (InjectionUtil.<Long>getField(java.lang.Long.class, ru.brilalin.audit.models.mission.Mission.class, mission$$1, "runGpsTimestamp") == null) {
                parcel$$0.writeInt(-1);
            } else {
                parcel$$0.writeInt(1);
                parcel$$0.writeLong(InjectionUtil.<Long>getField(java.lang.Long.class, ru.brilalin.audit.models.mission.Mission.class, mission$$1, "runGpsTimestamp").longValue());
            }
            if (InjectionUtil.<Double>getField(java.lang.Double.class, ru.brilalin.audit.models.mission.Mission.class, mission$$1, "finishLongitude") == null) {
                parcel$$0.writeInt(-1);
            } else {
                parcel$$0.writeInt(1);
                parcel$$0.writeDouble(InjectionUtil.<Double>getField(java.lang.Double.class, ru.brilalin.audit.models.mission.Mission.class, mission$$1, "finishLongitude").doubleValue());
            }
            parcel$$0.writeDouble(InjectionUtil.<Double>getField(double.class, ru.brilalin.audit.models.mission.Mission.class, mission$$1, "longitude"));
            parcel$$0.writeSerializable(InjectionUtil.<Date>getField(java.util.Date.class, ru.brilalin.audit.models.mission.Mission.class, mission$$1, "replyTimer"));
            if (InjectionUtil.<Long>getField(java.lang.Long.class, ru.brilalin.audit.models.mission.Mission.class, mission$$1, "finishGpsTimestamp") == null) {
                parcel$$0.writeInt(-1);
            } else {
                parcel$$0.writeInt(1);
                parcel$$0.writeLong(InjectionUtil.<Long>getField(java.lang.Long.class, ru.brilalin.audit.models.mission.Mission.class, mission$$1, "finishGpsTimestamp").longValue());
            }
            if (InjectionUtil.<Long>getField(java.lang.Long.class, ru.brilalin.audit.models.mission.Mission.class, mission$$1, "runTimestamp") == null) {
                parcel$$0.writeInt(-1);
            } else {
                parcel$$0.writeInt(1);
                parcel$$0.writeLong(InjectionUtil.<Long>getField(java.lang.Long.class, ru.brilalin.audit.models.mission.Mission.class, mission$$1, "runTimestamp").longValue());
            }
            parcel$$0.writeString(InjectionUtil.<String>getField(java.lang.String.class, ru.brilalin.audit.models.mission.Mission.class, mission$$1, "identifier"));
            parcel$$0.writeString(InjectionUtil.<String>getField(java.lang.String.class, ru.brilalin.audit.models.mission.Mission.class, mission$$1, "address"));
            parcel$$0.writeInt(InjectionUtil.<Boolean>getField(boolean.class, ru.brilalin.audit.models.mission.Mission.class, mission$$1, "isOnRating") ? 1 : 0);
            parcel$$0.writeInt(InjectionUtil.<Integer>getField(int.class, ru.brilalin.audit.models.mission.Mission.class, mission$$1, "bonusesReward"));
            parcel$$0.writeInt(InjectionUtil.<Integer>getField(int.class, ru.brilalin.audit.models.mission.Mission.class, mission$$1, "totalReward"));
            parcel$$0.writeSerializable(InjectionUtil.<Date>getField(java.util.Date.class, ru.brilalin.audit.models.mission.Mission.class, mission$$1, "timeAvailable"));
            // The block collection is handed to its converter, which chooses its own encoding
            // inside the parcel. read must call the matching fromParcel at exactly this position,
            // between timeAvailable and runLongitude.
            new ru.brilalin.audit.helpers.parcel.MissingBlockListParcelConverter().toParcel(InjectionUtil.<ForeignCollection<MissionBlock>>getField(new InjectionUtil.GenericType<ForeignCollection<MissionBlock>>(), ru.brilalin.audit.models.mission.Mission.class, mission$$1, "missionBlocks"), parcel$$0);
            if (InjectionUtil.<Double>getField(java.lang.Double.class, ru.brilalin.audit.models.mission.Mission.class, mission$$1, "runLongitude") == null) {
                parcel$$0.writeInt(-1);
            } else {
                parcel$$0.writeInt(1);
                parcel$$0.writeDouble(InjectionUtil.<Double>getField(java.lang.Double.class, ru.brilalin.audit.models.mission.Mission.class, mission$$1, "runLongitude").doubleValue());
            }
            parcel$$0.writeInt(InjectionUtil.<Integer>getField(int.class, ru.brilalin.audit.models.mission.Mission.class, mission$$1, "receivedReward"));
            parcel$$0.writeSerializable(InjectionUtil.<Date>getField(java.util.Date.class, ru.brilalin.audit.models.mission.Mission.class, mission$$1, "autoOverdue"));
            // Conversation messages likewise go through their own converter, between autoOverdue
            // and the shouldCheckDistance flag.
            new ru.brilalin.audit.helpers.parcel.ConversationMessageListParcelConverter().toParcel(InjectionUtil.<ForeignCollection<ConversationMessage>>getField(new InjectionUtil.GenericType<ForeignCollection<ConversationMessage>>(), ru.brilalin.audit.models.mission.Mission.class, mission$$1, "conversationMessages"), parcel$$0);
            parcel$$0.writeInt(InjectionUtil.<Boolean>getField(boolean.class, ru.brilalin.audit.models.mission.Mission.class, mission$$1, "shouldCheckDistance") ? 1 : 0);
            parcel$$0.writeInt(InjectionUtil.<Boolean>getField(boolean.class, ru.brilalin.audit.models.mission.Mission.class, mission$$1, "isExpired") ? 1 : 0);
            parcel$$0.writeInt(InjectionUtil.<Integer>getField(int.class, ru.brilalin.audit.models.mission.Mission.class, mission$$1, "distributionRule"));
            // The user is nested as its own Parcelable with the caller's flags, and read restores
            // it with this class's class loader.
            parcel$$0.writeParcelable(InjectionUtil.<User>getField(ru.brilalin.audit.models.User.class, ru.brilalin.audit.models.mission.Mission.class, mission$$1, "user"), flags);
            parcel$$0.writeSerializable(InjectionUtil.<Date>getField(java.util.Date.class, ru.brilalin.audit.models.mission.Mission.class, mission$$1, "startDate"));
            // status is the final value. Anything appended after it must also be read last in
            // read.
            parcel$$0.writeInt(InjectionUtil.<Integer>getField(int.class, ru.brilalin.audit.models.mission.Mission.class, mission$$1, "status"));
        }
    }

    // Returns the mission given to the constructor, or the one rebuilt by CREATOR.
    public ru.brilalin.audit.models.mission.Mission getParcel() {
        return mission$$0;
    }

    // Rebuilds a Mission by reading the identity key and then every field in the order write used.
    // A key already known in this parcel returns the cached instance and reads no fields.
    @SuppressWarnings("unchecked")
    public static ru.brilalin.audit.models.mission.Mission read(Parcel parcel$$0, IdentityCollection identityMap$$0) {
        int identity$$1 = parcel$$0.readInt();
        // A known key means this instance was written, and so built, earlier in the same parcel.
        if (identityMap$$0.containsKey(identity$$1)) {
            // If the key is still only reserved, there is no finished instance to hand back, so
            // reading stops with ParcelerRuntimeException.
            if (identityMap$$0.isReserved(identity$$1)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            // Shared references come back as one object, keeping identity between fields that
            // pointed to the same mission.
            return (ru.brilalin.audit.models.mission.Mission) identityMap$$0.get(identity$$1);
        } else {
            // reserve claims the next key before any field is read, so nested reads are given keys
            // in the same order write handed them out.
            int key = identityMap$$0.reserve();
            // The no-argument constructor makes an empty shell, and every field is then set by
            // name, bypassing setters.
            ru.brilalin.audit.models.mission.Mission mission$$2 = new ru.brilalin.audit.models.mission.Mission();
            // Registering the shell before its fields lets a nested reference back to this mission
            // resolve to it instead of building it again.
            identityMap$$0.put(key, mission$$2);
            InjectionUtil.setField(ru.brilalin.audit.models.mission.Mission.class, mission$$2, "customerPointName", parcel$$0.readString());
            Double valueDouble$$0;
            // Any negative flag means null, matching the -1 that write emits; otherwise the value
            // follows directly.
            if (parcel$$0.readInt() < 0) {
                valueDouble$$0 = null;
            } else {
                valueDouble$$0 = parcel$$0.readDouble();
            }
            InjectionUtil.setField(ru.brilalin.audit.models.mission.Mission.class, mission$$2, "runLatitude", valueDouble$$0);
            boolean booleanTmp$$0;
            // Only the exact int 1 gives true, and 0 or any other value gives false.
            if (parcel$$0.readInt() == 1) {
                booleanTmp$$0 = true;
            } else {
                booleanTmp$$0 = false;
            }
            InjectionUtil.setField(ru.brilalin.audit.models.mission.Mission.class, mission$$2, "shouldCheckExecutionTime", booleanTmp$$0);
            // Primitive values are boxed to pass through setField.
            InjectionUtil.setField(ru.brilalin.audit.models.mission.Mission.class, mission$$2, "checkDistance", Integer.valueOf(parcel$$0.readInt()));
            InjectionUtil.setField(ru.brilalin.audit.models.mission.Mission.class, mission$$2, "latitude", Double.valueOf(parcel$$0.readDouble()));
            Long valueLong$$0;
            if (parcel$$0.readInt() < 0) {
                valueLong$$0 = null;
            } else {
                valueLong$$0 = parcel$$0.readLong();
            }
            InjectionUtil.setField(ru.brilalin.audit.models.mission.Mission.class, mission$$2, "customIdentifier", valueLong$$0);
            // The cast expects a Date at this position, which holds only while read and write keep
            // the same order.
            InjectionUtil.setField(ru.brilalin.audit.models.mission.Mission.class, mission$$2, "executionDate", (java.util.Date) parcel$$0.readSerializable());
            InjectionUtil.setField(ru.brilalin.audit.models.mission.Mission.class, mission$$2, "description", parcel$$0.readString());
            InjectionUtil.setField(ru.brilalin.audit.models.mission.Mission.class, mission$$2, "title", parcel$$0.readString());
            Double valueDouble$$1;
            if (parcel$$0.readInt() < 0) {
                valueDouble$$1 = null;
            } else {
                valueDouble$$1 = parcel$$0.readDouble();
            }
            InjectionUtil.setField(ru.brilalin.audit.models.mission.Mission.class, mission$$2, "finishLatitude", valueDouble$$1);
            InjectionUtil.setField(ru.brilalin.audit.models.mission.Mission.class, mission$$2, "missionsTemplatesId", parcel$$0.readString());
            InjectionUtil.setField(ru.brilalin.audit.models.mission.Mission.class, mission$$2, "dateStart", (java.util.Date) parcel$$0.readSerializable());
            Integer valueInteger$$0;
            if (parcel$$0.readInt() < 0) {
                valueInteger$$0 = null;
            } else {
                valueInteger$$0 = parcel$$0.readInt();
            }
            InjectionUtil.setField(ru.brilalin.audit.models.mission.Mission.class, mission$$2, "basepointTimezone", valueInteger$$0);
            InjectionUtil.setField(ru.brilalin.audit.models.mission.Mission.class, mission$$2, "imageUrl", parcel$$0.readString());
            Long valueLong$$1;
            if (parcel$$0.readInt() < 0) {
                valueLong$$1 = null;
            } else {
                valueLong$$1 = parcel$$0.readLong();
            }
            InjectionUtil.setField(ru.brilalin.audit.models.mission.Mission.class, mission$$2, "finishTimestamp", valueLong$$1);
            InjectionUtil.setField(ru.brilalin.audit.models.mission.Mission.class, mission$$2, "expireDate", (java.util.Date) parcel$$0.readSerializable());
            Long valueLong$$2;
            if (parcel$$0.readInt() < 0) {
                valueLong$$2 = null;
            } else {
                valueLong$$2 = parcel$$0.readLong();
            }
            InjectionUtil.setField(ru.brilalin.audit.models.mission.Mission.class, mission$$2, "runGpsTimestamp", valueLong$$2);
            Double valueDouble$$2;
            if (parcel$$0.readInt() < 0) {
                valueDouble$$2 = null;
            } else {
                valueDouble$$2 = parcel$$0.readDouble();
            }
            InjectionUtil.setField(ru.brilalin.audit.models.mission.Mission.class, mission$$2, "finishLongitude", valueDouble$$2);
            InjectionUtil.setField(ru.brilalin.audit.models.mission.Mission.class, mission$$2, "longitude", Double.valueOf(parcel$$0.readDouble()));
            InjectionUtil.setField(ru.brilalin.audit.models.mission.Mission.class, mission$$2, "replyTimer", (java.util.Date) parcel$$0.readSerializable());
            Long valueLong$$3;
            if (parcel$$0.readInt() < 0) {
                valueLong$$3 = null;
            } else {
                valueLong$$3 = parcel$$0.readLong();
            }
            InjectionUtil.setField(ru.brilalin.audit.models.mission.Mission.class, mission$$2, "finishGpsTimestamp", valueLong$$3);
            Long valueLong$$4;
            if (parcel$$0.readInt() < 0) {
                valueLong$$4 = null;
            } else {
                valueLong$$4 = parcel$$0.readLong();
            }
            InjectionUtil.setField(ru.brilalin.audit.models.mission.Mission.class, mission$$2, "runTimestamp", valueLong$$4);
            InjectionUtil.setField(ru.brilalin.audit.models.mission.Mission.class, mission$$2, "identifier", parcel$$0.readString());
            InjectionUtil.setField(ru.brilalin.audit.models.mission.Mission.class, mission$$2, "address", parcel$$0.readString());
            boolean booleanTmp$$1;
            if (parcel$$0.readInt() == 1) {
                booleanTmp$$1 = true;
            } else {
                booleanTmp$$1 = false;
            }
            InjectionUtil.setField(ru.brilalin.audit.models.mission.Mission.class, mission$$2, "isOnRating", booleanTmp$$1);
            InjectionUtil.setField(ru.brilalin.audit.models.mission.Mission.class, mission$$2, "bonusesReward", Integer.valueOf(parcel$$0.readInt()));
            InjectionUtil.setField(ru.brilalin.audit.models.mission.Mission.class, mission$$2, "totalReward", Integer.valueOf(parcel$$0.readInt()));
            InjectionUtil.setField(ru.brilalin.audit.models.mission.Mission.class, mission$$2, "timeAvailable", (java.util.Date) parcel$$0.readSerializable());
            // This must stay right after timeAvailable to line up with the converter's toParcel
            // call in write.
            InjectionUtil.setField(ru.brilalin.audit.models.mission.Mission.class, mission$$2, "missionBlocks", new ru.brilalin.audit.helpers.parcel.MissingBlockListParcelConverter().fromParcel(parcel$$0));
            Double valueDouble$$3;
            if (parcel$$0.readInt() < 0) {
                valueDouble$$3 = null;
            } else {
                valueDouble$$3 = parcel$$0.readDouble();
            }
            InjectionUtil.setField(ru.brilalin.audit.models.mission.Mission.class, mission$$2, "runLongitude", valueDouble$$3);
            InjectionUtil.setField(ru.brilalin.audit.models.mission.Mission.class, mission$$2, "receivedReward", Integer.valueOf(parcel$$0.readInt()));
            InjectionUtil.setField(ru.brilalin.audit.models.mission.Mission.class, mission$$2, "autoOverdue", (java.util.Date) parcel$$0.readSerializable());
            InjectionUtil.setField(ru.brilalin.audit.models.mission.Mission.class, mission$$2, "conversationMessages", new ru.brilalin.audit.helpers.parcel.ConversationMessageListParcelConverter().fromParcel(parcel$$0));
            boolean booleanTmp$$2;
            if (parcel$$0.readInt() == 1) {
                booleanTmp$$2 = true;
            } else {
                booleanTmp$$2 = false;
            }
            InjectionUtil.setField(ru.brilalin.audit.models.mission.Mission.class, mission$$2, "shouldCheckDistance", booleanTmp$$2);
            boolean booleanTmp$$3;
            if (parcel$$0.readInt() == 1) {
                booleanTmp$$3 = true;
            } else {
                booleanTmp$$3 = false;
            }
            InjectionUtil.setField(ru.brilalin.audit.models.mission.Mission.class, mission$$2, "isExpired", booleanTmp$$3);
            InjectionUtil.setField(ru.brilalin.audit.models.mission.Mission.class, mission$$2, "distributionRule", Integer.valueOf(parcel$$0.readInt()));
            // Reads the User nested by writeParcelable, with this class's loader.
            InjectionUtil.setField(ru.brilalin.audit.models.mission.Mission.class, mission$$2, "user", (ru.brilalin.audit.models.User) parcel$$0.readParcelable(Mission$$Parcelable.class.getClassLoader()));
            InjectionUtil.setField(ru.brilalin.audit.models.mission.Mission.class, mission$$2, "startDate", (java.util.Date) parcel$$0.readSerializable());
            InjectionUtil.setField(ru.brilalin.audit.models.mission.Mission.class, mission$$2, "status", Integer.valueOf(parcel$$0.readInt()));
            // Stores the finished mission under the key read at the start, the same key write
            // emitted.
            identityMap$$0.put(identity$$1, mission$$2);
            return mission$$2;
        }
    }

    // Android's entry point: each createFromParcel starts a new IdentityCollection, so keys from
    // one parcel never resolve against another.
    public static final Parcelable.Creator<Mission$$Parcelable> CREATOR = new Parcelable.Creator<Mission$$Parcelable>() {
        @SuppressWarnings({"unchecked"})
        public Mission$$Parcelable createFromParcel(Parcel parcel$$1) {
            // Wraps the rebuilt mission so that getParcel can return it.
            return new ru.brilalin.audit.models.mission.Mission$$Parcelable(read(parcel$$1, new IdentityCollection()));
        }

        // Array factory required by Parcelable.Creator; its elements start as null.
        public Mission$$Parcelable[] newArray(int size) {
            return new Mission$$Parcelable[size];
        }
    };
}
