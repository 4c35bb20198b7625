package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * One wave of the campaign (also played by the two-player game), a line of levels.txt:
 * monsterType monsterLevel monsterCount boss tutorialId. tutorialId is -1, or the Texts line of
 * the popup shown before the wave.
 */
public final class LevelDef {
	public int monsterType;
	public int monsterLevel;
	public int monsterCount;
	public boolean boss;
	public int tutorialId;

	public static Vector parseLevels(DataInputStream in) throws IOException {
		Vector levels = new Vector();
		FieldReader line;
		while ((line = FieldReader.next(in)) != null) {
			LevelDef def = new LevelDef();
			def.monsterType = line.nextInt();
			def.monsterLevel = line.nextInt();
			def.monsterCount = line.nextInt();
			def.boss = line.nextBoolean();
			def.tutorialId = line.nextInt();
			line.end();
			levels.addElement(def);
		}
		return levels;
	}
}
