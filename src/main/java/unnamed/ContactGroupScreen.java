/*
 * Manages contact groups in two modes: mode 2 lists the roster's groups in sorted order with
 * online and total counts, and mode 1 shows the contacts as a check list so the members of
 * currentGroup can be chosen. Menu actions in the group list set the inherited state to a pending
 * operation (2, 9, 12, 13 or 14) and open a text input, dialog or list. The matching callback
 * (onTextEntered, onConfirm or onList) reads that state, acts on it and resets it to -1.
 * Membership changes go into each contact's groups array and into the group, then are sent in one
 * MainController.saveRoster call with parallel id, address and group-list arrays. The screen
 * registers with AppState when constructed, and roster changes refresh the group list only in mode
 * 2.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class ContactGroupScreen extends Screen implements DataListener, ListListener, KeyHandler, Focusable, ChangeListener {
   private static Image allIcon;
   private static Image groupChatIcon;
   private int mode;
   private Vector groupItems;
   private ContactListView listView;
   private Vector contacts;
   private ContactGroup currentGroup;
   private boolean enabled = true;

   /**
    * Callbacks of the listener interfaces that this screen does not act on are left empty.
    */
   public final void onBytes(byte[] data) {
   }

   public final void onMessageReceived(Graphics2 message) {
   }

   public final void onIndexChanged(int index) {
   }

   public final void onPackets(ContactEntry[] entries) {
   }

   public final void onRequest(BoshConnection connection) {
   }

   public final void onException(Exception e) {
   }

   public final void onData(byte[] data, long length) {
   }

   public final void onError(Exception e, boolean fatal) {
   }

   /**
    * Clears focus, then fills the view for the current mode. Mode 1 builds a check list with one
    * row per contact from AppState.getContacts(false), and mode 2 loads the group rows. The second
    * switch sets the soft-key labels and, in mode 2, a menu whose create entry and edit/delete
    * entry depend on enabled and on the selected group's permissions.
    */
   public final void buildScreen() {
      this.focusIndex = -1;
      switch(this.mode) {
      case 1: {
         this.showAlert(MainController.createAlert(this.title, display, AppState.getText((short)534, this.currentGroup.name)));
         this.listView = new ContactListView(display, this.viewHeight, 4, this, 1, this.panel);
         this.addLayer(this.listView);
         this.listView.setTitle(AppState.getText((short)259), this.panel);
         // Row i of the list view is element i of contacts; the pre-check loop and applySelection
         // both rely on this order.
         this.contacts = AppState.getContacts(false);
         int count = this.contacts.size();
         String[] names = new String[count];

         for(int i = 0; i < count; ++i) {
            Contact2 contact = (Contact2)this.contacts.elementAt(i);
            names[i] = contact.getName();
            // Contacts from other networks get the decoded network name as a suffix. For example,
            // a name followed by " (" + network + ")". A contact with no network gets none.
            if (contact.network != null && !contact.network.equals("nimbuzz")) {
               names[i] = contact.getName() + " (" + EncodingUtil.decode(contact.network) + ")";
            }
         }

         this.listView.setItems(names);
         // pre-check the contacts that already belong to the group
         Vector members = this.currentGroup.getContacts();
         int memberCount = members.size();

         for(int i = 0; i < memberCount; ++i) {
            Contact2 member = (Contact2)members.elementAt(i);
            int index = this.contacts.indexOf(member);
            // A member that is not among the listed contacts has no row and is skipped.
            if (index != -1) {
               this.listView.setChecked(index, true);
            }
         }
         break;
      }
      case 2:
         this.loadGroups();
         break;
      default:
         break;
      }

      switch(this.mode) {
      case 1:
         this.setLeftLabel(AppState.getText((short)42));
         this.setRightLabel(AppState.getText((short)8));
         break;
      case 2:
         // When group editing is not allowed, no menu is shown and only the right label is set.
         if (this.enabled) {
            FieldManager[] items = new FieldManager[3];
            items[0] = new FieldManager(2, AppState.getText((short)310), null, this.enabled, false);
            items[1] = new FieldManager(false);
            ContactGroup selected = AppState.getSelectedGroup();
            boolean canEdit = selected != null && selected.canEdit();
            boolean canDelete = selected != null && selected.canDelete();
            String label = AppState.getText((short)13);
            // The item 3 entry is enabled only when editing is on and the selected group allows
            // editing or deleting; with no selected group both flags are false.
            items[2] = new FieldManager(3, label, null, this.enabled && (canEdit || canDelete), true);
            this.showMenu(items);
            this.setLeftLabel(AppState.getText((short)38));
         }

         this.setRightLabel(AppState.getText((short)6));
         break;
      default:
         break;
      }

      this.updateCommands();
   }

   /**
    * Saves the check list in member mode. It works out which members were removed and which
    * contacts were added, updates both the contacts and the group, sends one save request for the
    * changed contacts and returns to the group list. If nothing is checked, only a message is
    * shown.
    */
   public final void applySelection() {
      switch(this.mode) {
      case 1: {
         boolean proceed = true;
         if (this.listView.getCheckedCount() > 0) {
            // State 12 is set when an existing group's members are edited from the group menu; it
            // selects message 616 instead of 615.
            if (this.state != 12) {
               this.controller.showDialog(3, null, AppState.getText((short)615), this);
            } else {
               this.controller.showDialog(3, null, AppState.getText((short)616), this);
            }

            Vector members = this.currentGroup.getContacts();
            Vector selected = new Vector(this.listView.getCheckedCount());
            // checked is indexed like contacts, so each true entry maps directly to a contact.
            boolean[] checked = this.listView.checked;

            for(int i = 0; i < checked.length; ++i) {
               if (checked[i]) {
                  selected.addElement(this.contacts.elementAt(i));
               }
            }

            int index = 0;
            Vector changed = new Vector(members.size());
            // First pass: each current member that is not checked loses this group, both in its
            // own groups array and in the group.
            while(index < members.size()) {
               Contact2 contact = (Contact2)members.elementAt(index);
               if (selected.indexOf(contact) == -1) {
                  // Example: groups {"Work", "Friends"} with current group "Work" become
                  // {"Friends"}; a contact whose only group is this one gets null.
                  if (contact.groups.length >= 2) {
                     byte kept = 0;
                     String[] groups = new String[contact.groups.length - 1];

                     for(int i = 0; i < contact.groups.length; ++i) {
                        if (!contact.groups[i].equals(this.currentGroup.name)) {
                           groups[kept] = contact.groups[i];
                           ++kept;
                        }
                     }

                     contact.groups = groups;
                  } else {
                     contact.groups = null;
                  }

                  // removing the contact shrinks the member list, so the index stays
                  this.currentGroup.removeContact(contact);
                  changed.addElement(contact);
                  continue;
               }

               ++index;
            }

            int selectedCount = selected.size();

            // Second pass: checked contacts that are not yet members get the group name appended,
            // and a contact with null groups gets a one-element array.
            for(int i = 0; i < selectedCount; ++i) {
               Contact2 contact = (Contact2)selected.elementAt(i);
               if (members.indexOf(contact) == -1) {
                  String[] groups;
                  if (contact.groups != null) {
                     groups = new String[contact.groups.length + 1];
                     System.arraycopy(contact.groups, 0, groups, 0, contact.groups.length);
                  } else {
                     groups = new String[1];
                  }

                  groups[groups.length - 1] = this.currentGroup.name;
                  contact.groups = groups;
                  this.currentGroup.addContact(contact);
                  changed.addElement(contact);
               }
            }

            int changedCount = changed.size();
            // Only contacts whose membership changed are sent; when nothing changed, no save
            // request is made.
            if (changedCount > 0) {
               String[] ids = new String[changedCount];
               String[] addresses = new String[changedCount];
               String[][] groupLists = new String[changedCount][];

               for(int i = 0; i < changedCount; ++i) {
                  Contact2 contact = (Contact2)changed.elementAt(i);
                  ids[i] = contact.id;
                  addresses[i] = contact.address;
                  groupLists[i] = contact.groups;
               }

               MainController.saveRoster(ids, addresses, groupLists);
            }
         } else {
            // With nothing checked the screen stays in member mode, and the pending action (12 when
            // an existing group is edited) is kept for the next save.
            this.controller.showDialog(3, null, AppState.getText((short)202), this);
            proceed = false;
         }

         // Only a successful save switches back to the group list.
         if (proceed) {
            this.mode = 2;
            this.reload();
         }
         break;
      }
      default:
         break;
      }
   }

   /**
    * Handles the confirmation dialog opened by menu action 14 and the message dialogs shown
    * elsewhere. The choice value is not read, so in state 14 the group is deleted whenever this
    * runs, and any other state only reloads. The state is reset to -1 afterwards.
    */
   public final void onConfirm(int choice) {
      this.controller.closeDialog();
      switch(this.state) {
      case 14: {
         // delete the group: store every member without it
         Vector members = this.currentGroup.getContacts();
         int count = members.size();
         String[] ids = new String[count];
         String[] addresses = new String[count];
         String[][] groupLists = new String[count][];

         for(int i = 0; i < count; ++i) {
            Contact2 contact = (Contact2)members.elementAt(i);
            ids[i] = contact.id;
            addresses[i] = contact.address;
            // A member with two or more groups is sent a copy without this group while its own
            // array is left as it is. A member with one group is sent a null list and has its
            // groups cleared.
            if (contact.groups.length >= 2) {
               groupLists[i] = new String[contact.groups.length - 1];
               byte kept = 0;

               for(int j = 0; j < contact.groups.length; ++j) {
                  if (!contact.groups[j].equals(this.currentGroup.name)) {
                     groupLists[i][kept] = contact.groups[j];
                     ++kept;
                  }
               }
            } else {
               contact.groups = null;
            }
         }

         this.controller.showDialog(3, null, AppState.getText((short)612), this);
         MainController.saveRoster(ids, addresses, groupLists);
         // The group leaves the roster only after the save request is issued, and the screen is
         // then reloaded.
         AppState.getRoster().removeElement(this.currentGroup);
         AppState.selectGroup(AppState.getSelectedGroup());
         this.reload();
         break;
      }
      default:
         this.reload();
         break;
      }

      this.state = -1;
   }

   /**
    * Receives the text from the inputs opened for state 2 (new group) or 13 (rename). A null text
    * only resets the state and refreshes the screen. The name is trimmed, and an empty or reserved
    * name gets an error dialog instead.
    */
   public final void onTextEntered(String text) {
      if (text != null) {
         String name = text.trim();
         if (name.compareTo("") != 0 && isAllowedName(name)) {
            switch(this.state) {
            case 2:
               // A name that an existing group already uses is rejected with message 261.
               if (AppState.findGroup(name) == null) {
                  ContactGroup group = new ContactGroup(name);
                  group.setDefaults(AppState.getGroupDefaults().flags, AppState.getGroupDefaults().options);
                  // The new group goes in just before the last roster entry, so that entry stays
                  // at the end; with 5 entries it is inserted at index 4.
                  AppState.getRoster().insertElementAt(group, AppState.getRoster().size() - 1);
                  this.controller.dispatch(1, group);
                  break;
               }

               this.controller.showDialog(3, null, AppState.getText((short)261), this);
               break;
            case 13: {
               // rename the group and update it in every member's group list
               String oldName = this.currentGroup.name;
               this.currentGroup.name = name;
               Vector members = this.currentGroup.getContacts();
               int count = members.size();
               String[] ids = new String[count];
               String[] addresses = new String[count];
               String[][] groupLists = new String[count][];

               for(int i = 0; i < count; ++i) {
                  Contact2 contact = (Contact2)members.elementAt(i);
                  ids[i] = contact.id;
                  addresses[i] = contact.address;

                  // Only the first entry equal to the old name is replaced, and the same array is
                  // then sent as that member's list.
                  for(int j = 0; j < contact.groups.length; ++j) {
                     if (contact.groups[j].equals(oldName)) {
                        contact.groups[j] = name;
                        break;
                     }
                  }

                  groupLists[i] = contact.groups;
               }

               MainController.saveRoster(ids, addresses, groupLists);
               this.controller.showDialog(3, null, AppState.getText((short)613), this);
               this.reload();
               break;
            }
            default:
               break;
            }
         } else {
            switch(this.state) {
            case 2:
            case 13:
               // A reserved name shows message 262; a name that passes the check but is empty
               // after trimming shows 610.
               if (!isAllowedName(name)) {
                  this.controller.showDialog(3, null, AppState.getText((short)262), this);
                  break;
               }

               this.controller.showDialog(3, null, AppState.getText((short)610), this);
               break;
            default:
               break;
            }
         }
      }

      this.state = -1;
      MainController.refreshScreen();
   }

   /**
    * Rebuilds the group rows. It collects every ContactGroup from the roster in sorted order and
    * adds one IconTextItem per shown group, recording the group in groupItems at the same position
    * so that a row index selects its group.
    */
   private void loadGroups() {
      this.showAlert(MainController.createAlert(this.title, display, AppState.getText((short)192)));
      Vector roster = AppState.getRoster();
      Vector emptyGroups = new Vector(roster.size());
      this.groupItems = new Vector(roster.size());
      if (roster.size() > 0) {
         Vector sorted = new Vector(roster.size());

         for(int i = 0; i < roster.size(); ++i) {
            RosterEntry entry = (RosterEntry)roster.elementAt(i);
            if (entry instanceof ContactGroup) {
               ContactGroup group = (ContactGroup)entry;
               if (sorted.size() != 0) {
                  // binary search for the sorted insertion point
                  int low = 0;
                  int high = sorted.size() - 1;
                  while(low <= high) {
                     int mid = (low + high) / 2;
                     // Ties go left, so a group equal to existing ones is inserted before them.
                     // Example: with sorted [A, C], inserting B gives mid 0 and low 1, then mid 1
                     // and high 0, so B goes in at index 1.
                     if (group.compareTo((ContactGroup)sorted.elementAt(mid)) <= 0) {
                        high = mid - 1;
                        continue;
                     }

                     low = mid + 1;
                  }

                  sorted.insertElementAt(group, low);
               } else {
                  sorted.addElement(group);
               }
            }
         }

         for(int i = 0; i < sorted.size(); ++i) {
            ContactGroup group = (ContactGroup)sorted.elementAt(i);
            int count = group.getCount();
            // Ordinary groups with no members get no row and are collected for removal; special
            // groups are shown even when empty.
            if (!group.isSpecial() && count == 0) {
               emptyGroups.addElement(group);
            } else {
               StringBuffer label = new StringBuffer(100);
               Image icon;
               // Group chat groups show a network icon and the decoded name; other groups use
               // allIcon when special and groupChatIcon otherwise.
               if (!group.isGroupChat()) {
                  if (group.isSpecial()) {
                     icon = allIcon;
                  } else {
                     icon = groupChatIcon;
                  }

                  label.append(group.name);
               } else {
                  icon = EncodingUtil.getNetworkIcon(group.name);
                  label.append(EncodingUtil.decode(group.name));
               }

               // The label ends with the online and total counts; for example, 2 online out of 5
               // adds " (2/5)".
               label.append(" (");
               label.append(group.getOnlineCount());
               label.append("/");
               label.append(count);
               label.append(")");
               this.addLayer(new IconTextItem(0, Graphics.TOP | Graphics.LEFT, 1, 0, 2, 2, this, this.panel, icon, null, null, label.toString()));
               this.groupItems.addElement(group);
            }
         }
      }

      // enabled is refreshed on every load and gates the create and edit menu entries.
      this.enabled = AppState.canEditGroups();
      // ordinary groups without members are dropped from the roster
      if (emptyGroups.size() != 0) {
         // The roster is changed only here, after the sorted loop has built all the rows.
         for(int i = 0; i < emptyGroups.size(); ++i) {
            AppState.getRoster().removeElement(emptyGroups.elementAt(i));
         }
      }
   }

   /**
    * In the group list, pressing fire on a row opens that group's menu. Entry 4 is enabled for a
    * group that is not a group chat and has someone online, and entry 5 is disabled for the
    * default group (name equal to text 257) and for group chats.
    */
   public final void onFire() {
      switch(this.mode) {
      case 2: {
         RosterEntry entry = (RosterEntry)this.groupItems.elementAt(this.selectedRow);
         if (entry instanceof ContactGroup) {
            FieldManager[] items = new FieldManager[4];
            ContactGroup group = (ContactGroup)entry;
            // The page's pending target is set here so that actions 7 and 8 later act on this
            // group.
            this.controller.getPage().setPendingTarget(entry);
            this.controller.getPage().reset();
            boolean isDefault = entry.name.equals(AppState.getText((short)257));
            String groupName = EncodingUtil.decode(entry.name);
            items[0] = new FieldManager(1, AppState.getText((short)332, groupName), null, true, false);
            items[1] = new FieldManager(false);
            items[2] = new FieldManager(4, AppState.getText((short)585), null, !group.isGroupChat() && group.getOnlineCount() > 0, true);
            items[3] = new FieldManager(5, AppState.getText((short)343), null, !isDefault && !group.isGroupChat(), true);
            this.showMenu(FieldManager.createMenu(items, this, this, groupName));
         }
         break;
      }
      default:
         break;
      }
   }

   /**
    * Handles menu choices by id, after first taking currentGroup from the focused row. Ids 2, 9,
    * 12, 13 and 14 record a pending state, and the callback that state leads to finishes the
    * action.
    */
   public final void onMenuAction(FieldManager item) {
      if (this.groupItems.elementAt(this.selectedRow) instanceof ContactGroup) {
         this.currentGroup = (ContactGroup)this.groupItems.elementAt(this.selectedRow);
      }

      switch(item.id) {
      case 1:
         this.currentGroup.changed = true;
         AppState.selectGroup(this.currentGroup);
         this.controller.goBack();
         MainController.refreshContacts();
         return;
      case 2:
         this.state = 2;
         // Group names are limited to 25 characters without predictive input; onTextEntered
         // handles state 2.
         this.controller.showTextInput(null, this, AppState.getText((short)535), null, 25, TextField.NON_PREDICTIVE, false, null, null, false);
         return;
      case 3: {
         // Item 3 acts on AppState's selected group, not on the focused row; with no selected
         // group nothing happens.
         ContactGroup selected = AppState.getSelectedGroup();
         if (selected != null) {
            this.controller.getPage().setPendingTarget(selected);
            this.controller.getPage().reset();
            boolean canEdit = selected.canEdit();
            boolean canDelete = selected.canDelete();
            ChatManager chatManager = this.controller.getChatManager();
            String editLabel = AppState.getText((short)366);
            // When a chat named after the group exists, the edit entry uses text 321 instead of
            // 366.
            if (chatManager != null && ChatManager.findChat(selected.name) != null) {
               editLabel = AppState.getText((short)321);
            }

            FieldManager[] items = new FieldManager[2];
            items[0] = new FieldManager(7, editLabel, null, this.enabled && canEdit, false);
            String deleteLabel = AppState.getText((short)357);
            items[1] = new FieldManager(8, deleteLabel, null, this.enabled && canDelete, false);
            this.showSubMenu(items, item);
            return;
         }
         break;
      }
      case 4: {
         boolean withGroupChatOption = false;
         boolean withRosterOption = false;
         boolean canEdit = this.currentGroup.canEdit();
         boolean canRemove = this.currentGroup.canRemove();
         // optionalCount starts at 1 for item 9, which is always present, so the array holds the
         // two fixed items plus the optional ones.
         int optionalCount = 1;
         if (this.controller.rosterLoaded) {
            withRosterOption = true;
            ++optionalCount;
         }

         if (this.controller.supportsGroupChat() && canRemove) {
            ++optionalCount;
            withGroupChatOption = true;
         }

         boolean locked = this.currentGroup.isLocked();
         ChatManager chatManager = this.controller.getChatManager();
         String editLabel = AppState.getText((short)366);
         if (chatManager != null && ChatManager.findChat(this.currentGroup.name) != null) {
            editLabel = AppState.getText((short)321);
         }

         // next is the slot for item 11: 3 without the roster option and 4 with it. Example: both
         // options give a 5-item array with 10 at index 3 and 11 at index 4.
         int next = 3;
         FieldManager[] items = new FieldManager[optionalCount + 2];
         items[0] = new FieldManager(7, editLabel, null, canEdit, false);
         items[1] = new FieldManager(8, AppState.getText((short)357), null, canRemove, false);
         items[2] = new FieldManager(9, AppState.getText((short)532), null, locked, false);
         if (withRosterOption) {
            ++next;
            items[3] = new FieldManager(10, AppState.getText((short)359), null, locked, false);
         }

         if (withGroupChatOption) {
            items[next] = new FieldManager(11, AppState.getText((short)360), null, this.currentGroup.canDelete(), false);
         }

         this.showMenuWith(items, item, null);
         break;
      }
      case 5:
         this.showMenuWith(new FieldManager[]{new FieldManager(12, AppState.getText((short)21), null, this.enabled, false), new FieldManager(13, AppState.getText((short)536), null, true, false), new FieldManager(14, AppState.getText((short)15), null, true, false)}, item, null);
         return;
      case 7:
         // rosterState tells the page which operation to run on the pending target set earlier: 1
         // for item 7, and 2 for item 8, which also sets lastByte to 1.
         HttpPage.rosterState = 1;
         this.controller.getPage().onTargetSelected();
         return;
      case 8:
         HttpPage.rosterState = 2;
         this.controller.getPage().lastByte = 1;
         this.controller.getPage().onTargetSelected();
         return;
      case 9:
         // State 9 makes onList start the operation once the list result arrives; special groups
         // post message 17 instead.
         this.state = 9;
         this.controller.setContacts(null);
         if (!this.currentGroup.isSpecial()) {
            (new Jsr75Proxy(this)).execute();
            return;
         }

         this.controller.post(17, 1);
         return;
      case 10:
         if (!this.currentGroup.isSpecial()) {
            Contact2[] members = this.currentGroup.getContactsArray();
            // Non-special groups pass their members to operation 30; special groups post message
            // 18 instead.
            this.controller.startOp(30, null, false, members, 1);
            return;
         }

         this.controller.post(18, 1);
         return;
      case 11:
         if (!this.currentGroup.isSpecial()) {
            Contact2[] members = this.currentGroup.getContactsArray();
            // Members are checked first, and removal goes ahead only if canProceed(false) allows
            // it. Special groups post message 19 after canProceed(true).
            this.controller.checkContacts(members);
            if (this.controller.canProceed(false)) {
               this.controller.removeContacts(members);
               return;
            }
            break;
         }

         if (this.controller.canProceed(true)) {
            this.controller.post(19, 1);
            return;
         }
         break;
      case 12:
         // State 12 stays set, so applySelection shows message 616 when these members are saved.
         this.state = 12;
         this.controller.dispatch(1, this.currentGroup);
         return;
      case 13:
         this.state = 13;
         // The rename input is filled in with the current name; onTextEntered handles state 13.
         this.controller.showTextInput(null, this, AppState.getText((short)536), this.currentGroup.name, 25, TextField.NON_PREDICTIVE, false, null, null, false);
         return;
      case 14:
         this.state = 14;
         // Dialog type 7 asks for confirmation; onConfirm in state 14 then deletes the group.
         this.controller.showDialog(7, null, AppState.getText((short)258, this.currentGroup.name), this);
         return;
      default:
         break;
      }
   }

   /**
    * Handles the result of the list opened for item 9. A result code of 3 is passed as the all
    * flag, together with the chosen entries and the group's members, to operation 0.
    */
   public final void onList(int result, Vector selection) {
      this.controller.closeDialog();
      switch(this.state) {
      case 9: {
         boolean all = result == 3;
         Contact2[] members = this.currentGroup.getContactsArray();
         this.controller.startOp(0, selection, all, members, 1);
         break;
      }
      default:
         break;
      }
   }

   public final void onDialogClosed(int code) {
      this.controller.closeDialog();
   }

   /**
    * In member mode, a group left with no members is dropped from the roster before returning to
    * the group list. In the group list, back leaves the screen.
    */
   public final void onBack() {
      switch(this.mode) {
      case 1:
         if (this.currentGroup.getCount() == 0) {
            AppState.getRoster().removeElement(this.currentGroup);
         }

         this.mode = 2;
         this.reload();
         break;
      case 2:
         this.controller.goBack();
         return;
      default:
         break;
      }
   }

   /**
    * The icons are static and are loaded only for group-list screens, replacing any loaded before.
    */
   private void init() {
      this.updateCommands();
      super.ready = true;
      switch(this.mode) {
      case 2:
         allIcon = EncodingUtil.loadImage("all");
         groupChatIcon = EncodingUtil.loadImage("groupchat");
         break;
      default:
         break;
      }
   }

   /**
    * In mode 1 the count comes from the list view; case 1 falls through to the inherited count
    * while the list view is not built yet.
    */
   protected final int getItemCount() {
      switch(this.mode) {
      case 1:
         if (this.listView != null) {
            return this.listView.getCount();
         }
      default:
         return super.getItemCount();
      }
   }

   /**
    * Member mode reports the list view's selection once that view exists; otherwise the inherited
    * focus is used.
    */
   protected final int getFocusedIndex() {
      switch(this.mode) {
      case 1:
         return this.listView == null ? super.getFocusedIndex() : this.listView.getSelectedIndex();
      default:
         return super.getFocusedIndex();
      }
   }

   /**
    * Only member mode has a command bar. The other modes clear it, which also keeps onPause and
    * onResume from changing viewHeight.
    */
   private void updateCommands() {
      switch(this.mode) {
      case 1:
         this.command = new FieldManager(1, this.panel, this.commandLabel, this);
         this.command.setVisible(true);
         return;
      default:
         this.command = null;
      }
   }

   public final synchronized void onPause() {
      // onPause and onResume shift viewHeight by the command height in opposite directions, so
      // each pause must be matched by one resume. The group list has no command bar.
      if (this.command != null) {
         this.viewHeight -= this.command.getHeight();
      }
      if (this.listView != null) {
         this.listView.setViewHeight(this.viewHeight);
      }

   }

   /**
    * Besides restoring the height, this scrolls the list back to the top and redraws it.
    */
   public final synchronized void onResume() {
      if (this.command != null) {
         this.viewHeight += this.command.getHeight();
      }
      if (this.listView != null) {
         this.listView.setViewHeight(this.viewHeight);
         this.listView.setScroll(0);
         this.listView.redraw();
      }

   }

   /**
    * Moves the list selection to the row that MainController.indexOfName matches among the shown
    * names, which may carry a network suffix. When there is no match, the selection is unchanged.
    */
   public final synchronized void selectByName(String name) {
      if (this.listView != null) {
         String[] names = this.listView.getItemNames();
         if (names != null) {
            int index = MainController.indexOfName(names, name);
            if (index != -1) {
               this.listView.selectedIndex = index;
               this.listView.redraw();
               MainController.updateView();
            }
         }
      }

   }

   /**
    * Only change kinds 2 and 3 rebuild the rows, and only in the group list; falling through into
    * default has no effect.
    */
   public final void onRosterChanged(RosterItem item, PresenceStanza presence, int change) {
      if (this.mode == 2) {
         switch(change) {
         case 2:
         case 3:
            this.refreshItems();
         default:
         }
      }
   }

   /**
    * Registers with AppState and prepares commands and icons for the given mode; buildScreen is
    * not called here.
    */
   public ContactGroupScreen(int mode) {
      this.mode = mode;
      AppState.register(this);
      this.init();
   }

   /**
    * Member mode reads currentGroup, so this constructor sets it before init runs.
    */
   public ContactGroupScreen(int mode, ContactGroup group) {
      this.mode = mode;
      this.currentGroup = group;
      AppState.register(this);
      this.init();
   }

   /**
    * The new mode is only stored and takes effect the next time buildScreen runs.
    */
   public final void setMode(int mode) {
      this.mode = mode;
   }

   public final void setGroup(ContactGroup group) {
      this.currentGroup = group;
   }

   /**
    * Returns false for every key, so no key is consumed here.
    */
   public final boolean isHandled(int key, int action) {
      return false;
   }

   // names of built-in groups and networks may not be used for a group
   private static boolean isAllowedName(String name) {
      // Both sides are lower-cased, so a name that differs from a listed one only in letter case
      // is still rejected.
      String lower = name.toLowerCase();
      if (lower.equals(AppState.getText((short) 257).toLowerCase()) || lower.equals(EncodingUtil.decode("buzzaa").toLowerCase()) || lower.equals(EncodingUtil.decode("voipnim").toLowerCase()) || lower.equals(EncodingUtil.decode("google").toLowerCase()) || lower.equals(EncodingUtil.decode("gtalk").toLowerCase()) || lower.equals(EncodingUtil.decode("live").toLowerCase()) || lower.equals(EncodingUtil.decode("nimbuzz").toLowerCase()) || lower.equals(EncodingUtil.decode("yahoo").toLowerCase()) || lower.equals(EncodingUtil.decode("skype").toLowerCase()) || lower.equals(EncodingUtil.decode("fb").toLowerCase()) || lower.equals(EncodingUtil.decode("twitter").toLowerCase())) {
         return false;
      }

      return true;
   }

   /**
    * beginUpdate and endUpdate bracket the reload of the rows. This method is synchronized like
    * the pause, resume and selection methods.
    */
   private synchronized void refreshItems() {
      super.beginUpdate();
      this.loadGroups();
      super.endUpdate();
   }

   /**
    * The completion and cancel callbacks need no action.
    */
   public final void onComplete() {
   }

   public final void onCancel() {
   }
}
