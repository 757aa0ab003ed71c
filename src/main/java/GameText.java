/**
 * Texts the game shows that are not part of its data files: the attribute names indexed by
 * PlayerState.attribute, and the about page, split into lines at '\n' and wrapped by paintAbout.
 */
public final class GameText {

    public static String[] attributeNames = {"无", "金", "木", "水", "火", "土"};

    public static String aboutText = "角色扮演游戏\n半回合制战斗\n版本 1.0";
}
