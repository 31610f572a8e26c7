package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The user's own profile. sortIndex is the own presence: 0 online, 2 away, 4 dnd, 5 invisible.
 */
final class SelfInfo
{
    Image avatar;
    String userName = "";
    String nickname = "";
    String statusMessage = "";
    int sortIndex;
}
