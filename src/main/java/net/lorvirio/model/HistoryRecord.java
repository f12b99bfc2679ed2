/*
 * Carries one alarm song record between the database, Android components and the server. The int
 * setMode turns the stored MODE column into the boolean mode. prepareEntity turns a list of
 * records into the XML rating body. The Parcel constructor and writeToParcel carry every field,
 * with mode written as 0 or 1 and date as epoch milliseconds.
 */
package net.lorvirio.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.List;

/**
 * One song given to an alarm, and how the user woke up to it. Mode true is the normal alarm,
 * false the emergency (ringtone) one.
 */
public class HistoryRecord implements Parcelable {

	private int id;
	/**
	 * The delete test sets this to the owning alarm's id and looks the record up again by that id.
	 */
	private int localId;
	/**
	 * prepareEntity sends this id in each rating entry.
	 */
	private int serverId;
	private String name;
	private String description;
	private String greeting;
	private String link;
	private String song;
	private String singer;
	private int wakeTime;
	private boolean mode;
	private int rating;
	/**
	 * Only set and parcelled here; the record has no getter for it.
	 */
	private int sync;
	private Date date;

	public HistoryRecord() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getLocalId() {
		return localId;
	}

	public void setLocalId(int localId) {
		this.localId = localId;
	}

	public int getServerId() {
		return serverId;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getGreeting() {
		return greeting;
	}

	public void setGreeting(String greeting) {
		this.greeting = greeting;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getSong() {
		return song;
	}

	public void setSong(String song) {
		this.song = song;
	}

	public String getSinger() {
		return singer;
	}

	public void setSinger(String singer) {
		this.singer = singer;
	}

	public int getWakeTime() {
		return wakeTime;
	}

	public void setWakeTime(int wakeTime) {
		this.wakeTime = wakeTime;
	}

	public boolean getMode() {
		return mode;
	}

	public void setMode(boolean mode) {
		this.mode = mode;
	}

	/**
	 * @param mode the stored MODE column, 1 for normal
	 */
	public void setMode(int mode) {
		// Any value other than 1, such as 0 or -1, reads as false, the emergency mode.
		this.mode = mode == 1;
	}

	public int getRating() {
		return rating;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	public void setSync(int sync) {
		this.sync = sync;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	/**
	 * Builds the XML body posted to the server's rating address.
	 */
	public static String prepareEntity(List<HistoryRecord> records, long phoneId) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		// The phone id is written as a decimal attribute on the root element.
		sb.append("<ratings phone=\"").append(phoneId).append("\">");
		for (HistoryRecord r : records) {
			// With phone 42 and records (serverId 3, rating 4) and (serverId 7, rating 2), the
			// body is <ratings
			// phone="42"><rating><id>3</id><value>4</value></rating><rating><id>7</id><value>2</value></rating></ratings>.
			// An empty list gives just the root element with no children.
			sb.append("<rating><id>").append(r.serverId).append("</id><value>")
					.append(r.rating).append("</value></rating>");
		}
		return sb.append("</ratings>").toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public HistoryRecord(Parcel in) {
		// Fields must be read in exactly the order writeToParcel writes them.
		id = in.readInt();
		localId = in.readInt();
		serverId = in.readInt();
		name = in.readString();
		description = in.readString();
		greeting = in.readString();
		link = in.readString();
		song = in.readString();
		singer = in.readString();
		wakeTime = in.readInt();
		// Undoes the 0/1 encoding that writeToParcel uses.
		mode = in.readInt() == 1;
		rating = in.readInt();
		sync = in.readInt();
		long time = in.readLong();
		// 0 marks a null date, so a Date at exactly epoch 0 comes back as null.
		date = time == 0 ? null : new Date(time);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(localId);
		dest.writeInt(serverId);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeString(greeting);
		dest.writeString(link);
		dest.writeString(song);
		dest.writeString(singer);
		dest.writeInt(wakeTime);
		dest.writeInt(mode ? 1 : 0);
		dest.writeInt(rating);
		dest.writeInt(sync);
		// The order of writes here must match the reads in the Parcel constructor.
		dest.writeLong(date == null ? 0 : date.getTime());
	}

	/**
	 * Android finds this unmarshaller through the public static field named CREATOR.
	 */
	public static final Parcelable.Creator<HistoryRecord> CREATOR = new Parcelable.Creator<HistoryRecord>() {
		@Override
		public HistoryRecord createFromParcel(Parcel in) {
			return new HistoryRecord(in);
		}

		@Override
		public HistoryRecord[] newArray(int size) {
			return new HistoryRecord[size];
		}
	};
}
