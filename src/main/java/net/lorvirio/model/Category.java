/*
 * Holds one song category: its id, title, description and the id of the locale it belongs to.
 * toString returns the title, so any adapter that renders items through toString shows that title.
 */
package net.lorvirio.model;

/**
 * A category of songs in one locale; spinners show its title.
 */
public class Category {

	private int id;
	private String title;
	private String description;
	/**
	 * This is matched against a Locale id.
	 */
	private int localeId;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getLocaleId() {
		return localeId;
	}

	public void setLocaleId(int localeId) {
		this.localeId = localeId;
	}

	@Override
	public String toString() {
		return title;
	}
}
