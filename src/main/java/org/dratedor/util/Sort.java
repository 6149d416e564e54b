package org.dratedor.util;

import java.util.Vector;

/**
 * Sorts Object and int arrays, and Vectors, using the quick sort
 * algorithm with a caller supplied comparison function.
 */
public class Sort
{

  /**
   * Compares two Strings ignoring case.
   */
  public static class StringComparator implements Comparator
  {

    /**
     * Casts both arguments to String, so other types throw ClassCastException and null throws
     * NullPointerException. Both are lowercased first, so "Abc" and "abc" compare equal (0).
     */
    public int
    compare (Object lno1, Object rno2)
    {
      int side = ((String)lno1).toLowerCase().compareTo(((String)rno2).toLowerCase());
      return side;
    }
  }

  /**
   * Only the sign of compare matters to quicksort: it tests for > 0 and < 0, and treats 0 as
   * equal.
   */
  public static interface Comparator
  {

    public int
    compare (Object lno1, Object rno2);
  }

  public static interface IntegerComparator
  {

    public int
    compare (int lno1, int rno2);
  }

  /**
   * A null vector is ignored. The vector is sorted in place through a temporary array, so its size
   * never changes. An empty vector gives end -1 and nothing is done.
   */
  public static void sortVector (Vector vec, Comparator sortObject) {
    if (vec != null) {
      // convert Vector to array
      Object[] myObs = new Object[vec.size()];
      vec.copyInto(myObs);

      quicksort(myObs, 0, myObs.length-1, sortObject);

      // convert sorted array back to Vector
      for (int i=0; i<myObs.length; i++) {vec.setElementAt(myObs[i], i);}
    }
  }

  /**
   * Sorts the whole array in place. An empty array gives end -1, so the loop never runs.
   */
  public static void sortArray (Object[] data, Comparator sortObject) {
    quicksort(data, 0, data.length-1, sortObject);
  }

  /**
   * Sorts the inclusive range start..end. It recurses on the smaller side and loops on the larger,
   * so recursion depth stays logarithmic.
   */
  private static void quicksort (Object[] ldata, int start, int end, Comparator comp)
  {
    while (start < end)
    {
      int m = (end + start) / 2;

      // median of three: order first, middle and last; three elements are then sorted
      if (m > start)
      {
        if (comp.compare(ldata[start], ldata[m]) > 0)
        { Object h = ldata[start]; ldata[start] = ldata[m]; ldata[m] = h; }
        if (comp.compare(ldata[start], ldata[end]) > 0)
        { Object h = ldata[start]; ldata[start] = ldata[end]; ldata[end] = h; }
        if (comp.compare(ldata[m], ldata[end]) > 0)
        { Object h = ldata[m]; ldata[m] = ldata[end]; ldata[end] = h; }

        // With exactly three elements, the median-of-three step has already sorted them.
        if (end == start + 2)
        { break; }

        // park the pivot at end - 1 and partition around it
        Object h = ldata[m]; ldata[m] = ldata[end - 1]; ldata[end - 1] = h;
          // ldata[start] <= pivot and the pivot sits at end - 1. These act as sentinels, so both
          // scans stop without bounds checks.
          Object o = ldata[end - 1];
          int i = start;
          for (int j = end - 1; i < j;)
          {
            // Scans stop on elements equal to the pivot, so runs of duplicates are swapped and
            // split evenly.
            for (;comp.compare(ldata[++i],o) < 0;) {;}
            for (;comp.compare(ldata[--j],o) > 0;) {;}

            if (i >= j) { break; }
            Object tmp = ldata[i]; ldata[i] = ldata[j]; ldata[j] = tmp;
          }

        // Puts the pivot in its final place, i. It is excluded from both sides below.
        h = ldata[i]; ldata[i] = ldata[end - 1]; ldata[end - 1] = h;

        // recurse into the smaller part, loop on the larger one
        if (i - start < end - i)
        {
          quicksort(ldata, start, i - 1, comp);
          start = i + 1;
        }
        else
        {
          quicksort(ldata, i + 1, end, comp);
          end = i - 1;
        }
      }
      else
      {
        // two elements left
        if (comp.compare(ldata[start], ldata[end]) > 0)
        {  Object h = ldata[start]; ldata[start] = ldata[end]; ldata[end] = h; }
        // Reached when m == start, that is, end == start + 1.
        return;
      }
    }
  }

  /**
   * Same algorithm for int arrays. The caller passes inclusive bounds, e.g. quicksort(a, 0,
   * a.length - 1, c).
   */
  public static void quicksort (int[] ldata, int start, int end, IntegerComparator comp)
  {
    while (start < end)
    {
      int m = (end + start) / 2;

      // median of three: order first, middle and last; three elements are then sorted
      if (m > start)
      {
        if (comp.compare(ldata[start], ldata[m]) > 0)
        { int h = ldata[start]; ldata[start] = ldata[m]; ldata[m] = h; }
        if (comp.compare(ldata[start], ldata[end]) > 0)
        { int h = ldata[start]; ldata[start] = ldata[end]; ldata[end] = h; }
        if (comp.compare(ldata[m], ldata[end]) > 0)
        { int h = ldata[m]; ldata[m] = ldata[end]; ldata[end] = h; }

        if (end == start + 2)
        { break; }

        // park the pivot at end - 1 and partition around it
        int h = ldata[m]; ldata[m] = ldata[end - 1]; ldata[end - 1] = h;
          int o = ldata[end - 1];
          int i = start;
          for (int j = end - 1; i < j;)
          {
            for (;comp.compare(ldata[++i],o) < 0;) {;}
            for (;comp.compare(ldata[--j],o) > 0;) {;}

            if (i >= j) { break; }
            h = ldata[i]; ldata[i] = ldata[j]; ldata[j] = h;
          }

        h = ldata[i]; ldata[i] = ldata[end - 1]; ldata[end - 1] = h;

        // recurse into the smaller part, loop on the larger one
        if (i - start < end - i)
        {
          quicksort(ldata, start, i - 1, comp);
          start = i + 1;
        }
        else
        {
          quicksort(ldata, i + 1, end, comp);
          end = i - 1;
        }
      }
      else
      {
        // two elements left
        if (comp.compare(ldata[start], ldata[end]) > 0)
        {  int h = ldata[start]; ldata[start] = ldata[end]; ldata[end] = h; }
        return;
      }
    }
  }

}
