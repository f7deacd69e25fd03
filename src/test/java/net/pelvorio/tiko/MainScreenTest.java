package net.pelvorio.tiko;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class MainScreenTest extends TikoTestBase {

	@Test
	public void startShowsOverviewAndEmptyGrid() {
		start();
		assertEquals(main.getString(R.string.s_overview), TikoHost.screen(main).split("\n")[0].substring(6));
		assertEquals(0, grid().getAdapter().getCount());
	}

	@Test
	public void addArtikelShowsTile() {
		start();
		add("Erbsen", "3", "2", "");
		add("Bohnen", "", "", "");
		assertEquals(Arrays.asList("Erbsen:3", "Bohnen:1"), tiles());
	}
}
