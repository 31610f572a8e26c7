/*
 * Plain holder of the user's own profile; its strings start out empty.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The user's own profile. Its presence: 0 online, 2 away, 4 dnd, 5 invisible.
 */
final class SelfInfo
{
    Image avatar;
    String userName = "";
    String nickname = "";
    String statusMessage = "";
    int presence;
}
