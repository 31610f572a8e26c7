/*
 * Runs as a background thread that resizes a contact's image to the dimensions of the default
 * avatar. It samples the nearest source pixel and installs the result only if the contact still
 * holds the same image. It then asks the main controller to repaint, and it reports running out of
 * memory to the controller rather than letting the thread die.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Scales a contact's new image to the avatar size (that of the default avatar) off the
 * caller's thread.
 */
final class ContactImageThread extends Thread
{
    private final ContactInfo contact;

    ContactImageThread(ContactInfo contact)
    {
        this.contact = contact;
    }

    public void run()
    {
        try
        {
            Image image = contact.image;
            Image avatar = AppState.defaultAvatarImage;
            if (image == null || avatar == null)
                return;
            int w = avatar.getWidth();
            int h = avatar.getHeight();
            int iw = image.getWidth();
            int ih = image.getHeight();
            // An image already at avatar size is left as it is and no repaint follows.
            if (iw == w && ih == h)
                return;
            // Two full ARGB buffers (source and scaled) are held at once, which is where an
            // OutOfMemoryError can arise.
            int[] source = new int[iw * ih];
            image.getRGB(source, 0, iw, 0, 0, iw, ih);
            int[] scaled = new int[w * h];
            // nearest pixel
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    scaled[y * w + x] = source[(y * ih / h) * iw + x * iw / w];
            // a newer image set meanwhile is left alone
            if (contact.image == image)
                contact.image = Image.createRGBImage(scaled, w, h, true);
            // Repaints even when a newer image made the scaled copy obsolete.
            MainController.repaint();
        }
        catch (OutOfMemoryError e)
        {
            MainController.handleOutOfMemory();
        }
    }
}
