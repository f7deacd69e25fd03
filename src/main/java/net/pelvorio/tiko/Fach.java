package net.pelvorio.tiko;

/**
 * A storage place. Articles refer to it by UUID (and by ID in older rows). count is only filled
 * for display and is not stored.
 */
public class Fach {
	private int ID;
	private String name;
	private String UUID;
	private int count;

	public Fach() {
		ID = 0;
		name = new String();
		UUID = new String();
		count = 0;
	}

	public Fach(int id, String name, String uuid, int count) {
		ID = id;
		this.name = name;
		UUID = uuid;
		this.count = count;
	}

	public int getID() { return ID; }
	public void setID(int id) { ID = id; }

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public String getUUID() { return UUID; }
	public void setUUID(String uuid) { UUID = uuid; }

	public int getCount() { return count; }
	public void setCount(int count) { this.count = count; }
}
