/*
 * Plain holder of a category's integer ID and name; the no-argument constructor starts with ID 0
 * and an empty name.
 */
package net.pelvorio.tiko;

public class Kategorie {
	private int ID;
	private String name;

	public Kategorie() {
		ID = 0;
		name = new String();
	}

	public Kategorie(int id, String name) {
		ID = id;
		this.name = name;
	}

	public int getID() { return ID; }
	public void setID(int id) { ID = id; }

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
