/*
 * Plain contact record whose string fields both constructors set to empty strings, so equals does
 * not meet null unless a caller later assigns null to these public fields. The text setters ignore
 * null, and assigning an image also starts a background ContactImageThread for this contact.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/*
Holds a contact's name, account, category, status texts and image.
Two contacts are equal when name, category and account match.
*/

public final class ContactInfo
{
    public boolean visible;
    public Image image;
    
    public String name;
    public String account;
    public String category;
    public String statusText;
    public String statusMessage;
    
    public int sortIndex;

    public ContactInfo()
    {
        name = "";
        account = "";
        category = "";
        statusText = "";
        statusMessage = "";
    }

    public ContactInfo(String name, String account, String category, boolean visible)
    {
        this.name = "";
        this.account = "";
        this.category = "";
        this.statusText = "";
        this.statusMessage = "";
        
        // Null arguments keep the empty defaults set just above.
        if(name != null)
            this.name = name;
        if(account != null)
            this.account = account;
        if(category != null)
            this.category = category;
        this.visible = visible;
    }

    public final boolean equals(Object obj)
    {
        if(obj == null || !(obj instanceof ContactInfo))
            return false;
        ContactInfo viewContact = (ContactInfo)obj;
        // statusText, statusMessage, image, visible and sortIndex play no part in equality.
        if(viewContact.name.equals(name) && 
           viewContact.category.equals(category) && 
           viewContact.account.equals(account))
            return true;
        else
            return false;
    }

    /**
     * A null message leaves the earlier text in place, as in setStatusMessage.
     */
    public final void setStatusText(String message)
    {
        if(message != null)
            statusText = message;
    }

    public final void setStatusMessage(String message)
    {
        if(message != null)
            statusMessage = message;
    }

    public final void setImage(Image img)
    {
        image = img;
        // Each call starts a new thread for this contact, even when img is null.
        new ContactImageThread(this).start();
    }

}
