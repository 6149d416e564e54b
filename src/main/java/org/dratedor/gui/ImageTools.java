package org.dratedor.gui;

import java.awt.Component;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.net.URL;

/**
 * Wraps image tools to make them fault tolerant when creating images.
 */
public class ImageTools
{
  /**
   * Creates image; returns null if the toolkit throws a NullPointerException.
   * @param producer the image producer handles the loading, resizing, scaling
   * @return the image or <code>null</code> if exception.
   */
  public static Image createImage(ImageProducer producer)
  {
      Image img;
      // Only NullPointerException is caught; other runtime errors still propagate.
      try {
          img = Toolkit.getDefaultToolkit().createImage(producer);
      } catch(NullPointerException x) {
          img = null;
      }
      return img;
  }

  /**
   * Loads the image specified by URL onto specified component.
   * @param name URL of the image
   * @param owner component to attach to
   * @return image that was loaded or <code>null</code> if exception.
   */
  public static Image loadImage(String name, Component owner)
  {
      try {
          // Any failure, including a malformed URL, yields null; loading continues asynchronously
          // after prepareImage.
          Image img = owner.getToolkit().getImage(new URL(name));
          owner.prepareImage(img, owner);
          return img;
      } catch (Exception x) {
          return null;
      }
  }

  /**
   * Applies filter to image and returns the image.
   * @param img the base image
   * @param filter the filter to apply
   * @param owner the owning component
   * @return the filtered image or null if filter failed.
   */
  public static Image createFilteredImage(Image img, ImageFilter filter, Component owner)
  {
      // Throws if img or owner is null.
      img = owner.getToolkit().createImage(new FilteredImageSource(img.getSource(), filter));

      if (img != null) owner.prepareImage(img, owner);
      return img;
  }

}
