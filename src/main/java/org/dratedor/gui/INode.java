package org.dratedor.gui;

/**
 * A simple interface for describing a node component in a treeview.
 */
public interface INode
{
   /**
    * Defines collapsed state.
    */
   int STATE_COLLAPSED      = 0;

   /**
    * Defines an expanded state.
    */
   int STATE_EXPANDED       = 1;

   /**
    * Defines an auto expanded state
    */
   int STATE_AUTOEXPANDED   = 2;

   /**
    * Defines bitmask for regular style node.
    */
   int STYLE_REGULAR        = 0;
   
   /**
    * Defines bitmask for italic style node.
    */
   int STYLE_ITALICS        = 1;

   /**
    * Defines bitmask for bold style node.
    */
   int STYLE_BOLD           = 2;

   /**
    * Returns name of node for display.
    * 
    * @return name of node
    */
   String getName();

   /**
    * Returns 'id' associated with node that is used as index.
    * 
    * @return node id
    */
   String getId();
   
   /**
    * Return expanded state of node.
    * @return the expanded state
    */
   int getExpanded();
   
   /**
    * Sets expanded state of node.
    * @param i the expanded state
    */
   void setExpanded(int i); 

   /**
    * Get parent node.
    * @return the parent node.
    */
   INode getParentNode();
   
   /**
    * Gets the number of children.
    * @return child count
    */
   int getChildCount();
   
   /**
    * Returns the nth child of this node
    * @param n the nth node to return
    * @return the child node
    */   
   INode getChild(int n);
   
   /**
    * Gets node type.
    * @return the node type
    */
   int getNodeType();
   
   /**
    * Removes a direct child; getChildCount and getChild indices shift afterwards.
    */
   void removeChild(INode nd);

   /** Returns the style of this node. */
   int getStyle();
}
