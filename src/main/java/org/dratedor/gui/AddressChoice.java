package org.dratedor.gui;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import org.dratedor.mail.EMailAddress;

/**
 * Extention to ChoiceList to handle EMailAddress objects.
 *
 */
public class AddressChoice extends ChoiceList
{
   /** a list of addresses currently in the list */
   private ArrayList             list = new ArrayList();
   /** listener for when the list changes */
   private AddressChoiceListener choiceListener;
   
   /**
    * Only one listener is kept; a later call replaces the earlier one rather than adding to it.
    */
   public void addAddressChoiceListener(AddressChoiceListener choiceListener)
   {
      this.choiceListener = choiceListener;
   }
   
   public void addItem(String item)
   {
      // Plain strings are refused so that every entry shown stays paired with an EMailAddress at
      // the same index in list.
      throw new Error("You can only add EMailAddress objects");
   }
   
   public void insertItem(String item,int index)
   {
      throw new Error("You can only insert EMailAddress objects");
   }
   
   public void replaceItem(String item,int index)
   {
      throw new Error("Not supported");
   }
   
   public void setItems(String items[])
   {
      throw new Error("Not supported");
   }
   
   /**
    * find and return the index of this address in the list
    * @param EMailAddress
    * @return the index of this address or -1 if not found
    */
   public int find(EMailAddress address)
   {
      return list.indexOf(address);
   }

   /**
    * add an address to the list
    */
   public void addItem(EMailAddress address)
   {
      int index = list.indexOf(address);
      // The label is the address mode, a space, then the trimmed address text.
      String label = address.getMode()+" "+address.toString().trim();
      // An equal address already in the list is replaced at its position, so the list never holds
      // duplicates.
      if (index == -1)
      {
         list.add(address);
         super.addItem(label);
      }
      else
      {
         // replace the existing entry in place
         list.remove(index);
         list.add(index,address);
         super.replaceItem(label,index);
      }
      // The event id is the replaced index, or -1 when the address was appended as a new entry.
      if (choiceListener != null)
         choiceListener.listChanged(new ActionEvent(address,index,"add"));
   }

   public void remove(int index)
   {
      // The backing list and the displayed items are removed together so their indexes stay
      // aligned.
      list.remove(index);
      super.remove(index);
   }

   /**
    * return the E-mail address at index
    * @param int index of address
    * @return EMailAddress at index
    */
   public EMailAddress getAddress(int index)
   {
      return (EMailAddress) list.get(index);
   }

   /**
    * remove all the items in the list
    */
   public void removeAll()
   {
      list.clear();
      super.removeAll();
   }

   /**
    * replace the address at index with an updated address
    */
   public void replaceItem(EMailAddress address,int index)
   {
      String label = address.getMode() + address.toString();
      list.set(index,address);
      super.replaceItem(label,index);
   }
   /**
    * @return an array of E-Mail addresses
    */
   public EMailAddress[] getAddressArray()
   {
      // The array is sized to the list, so toArray fills it instead of allocating another.
      EMailAddress addresses[] = new EMailAddress[list.size()];
      list.toArray(addresses);
      return addresses;
   }

}
