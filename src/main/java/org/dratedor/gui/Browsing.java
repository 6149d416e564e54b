package org.dratedor.gui;

/**
 * this interface describes methods associated with a browser.
 *
 */
public interface Browsing
{
   public void setUrl(String url);
   public void setUrlText(String text);
   public void setWindowTitle(String title);
   public String getDocumentString();
   /**
    * Takes HTML markup itself, whereas setUrl is given a location.
    */
   public void loadContent(String html);
}
