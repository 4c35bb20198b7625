package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The footprint rules of a loaded map (map1: the path runs down columns 4-5 from the top; tiles
 * 6-7 of rows 2-3 are free ground).
 */
public class MapTest {
	@Test
	public void footprintsFollowTheGridAndTheTowersOnIt() throws Exception {
		TileMap map = new TileMap(Phone.start().engine);
		map.load("/map1");
		assertTrue(map.isLoaded());
		assertTrue(map.isFreeTile(6, 2));
		assertFalse(map.isBuildable(6, 2));
		assertTrue(map.isBuildable(4, 0));
		assertFalse(map.isFreeTile(4, 0));
		assertFalse(map.isFreeTile(5, 2));
		assertFalse(map.isBuildable(5, 2));
		assertFalse(map.isFreeTile(13, 0));
		assertTrue(map.placeTower(6, 2, (byte) 1));
		assertFalse(map.isFreeTile(6, 2));
		assertFalse(map.placeTower(7, 3, (byte) 2));
		assertFalse(map.placeTower(map.columns - 1, 2, (byte) 3));
		assertFalse(map.placeTower(6, -1, (byte) 3));
		assertFalse(map.removeTower(7, 2));
		assertTrue(map.removeTower(6, 2));
		assertTrue(map.isFreeTile(6, 2));
		assertFalse(map.removeTower(6, 2));
	}
}
