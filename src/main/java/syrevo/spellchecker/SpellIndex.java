/*
 * Stores words in a random-access file as a tree keyed by each word's sound code. A 26-slot root
 * picks the leading letter, then one seven-slot node per following digit, and the node where the
 * code ends heads a chained list of the words that share it. The file starts with a signature and
 * the next free offset, every stored offset is measured from baseOffset just past them, and new
 * nodes and words are always placed at logicalOffset. build rewrites the file through initIndex
 * and the add overloads, while search walks the same path without writing. Inner nodes and word
 * entries pass through two small Hashtable caches, and the objects changed in memory are the ones
 * written back to disk.
 */
package syrevo.spellchecker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * <p>A SpellIndex is a JAVA index that associates a unique set
 * of data elements that have approximately same Soundex value.
 *
 */
public class SpellIndex {

   boolean   locked = false; 

   File indexFile;

   /**
    * Opened read-write by the constructor when the file exists, and again by initIndex. Every
    * access seeks first, except that addDataNode takes the new free offset from where its last
    * write left the pointer.
    */
   RandomAccessFile jdx;

   boolean indexReady = false;

   public static final String version = "1";

   public static final String defaultName = "";

   String indexName;

   /**
    * Seven zero ints, written by newNode as a fresh inner node's child slots.
    */
   byte[] nullNode = new byte[7 * 4];

   /**
    * Signature length (12 bytes as written by writeBytes) plus one int holding logicalOffset, so
    * baseOffset is 16 and that int sits at byte 12.
    */
   public static int baseOffset = "sndspell1.0\u001a".length() + 4; 

   /**
    * Next free byte relative to baseOffset; after initIndex it is 104, just past the 26 root ints.
    */
   int logicalOffset;

   /**
    * Both caches are keyed by the Integer offset: nodeBuffer holds inner nodes and dataBuffer
    * holds word entries.
    */
   Hashtable nodeBuffer;
   Hashtable dataBuffer;

   /**
    * Once this many nodes are cached, readNode sweeps idle entries instead of inserting.
    */
   int bufferCapacity = 5;

   /**
    * dataBufferCap plays the same role for word entries; dataBufferLimit is how many stamps an
    * entry may lag behind bufferNumber and still survive a sweep.
    */
   int dataBufferCap = 3;
   int dataBufferLimit = 1;
   
   /**
    * Hits and summed idle milliseconds since the last nodeBuffer sweep; they are floats so their
    * ratio is a fractional average.
    */
   float totalhits;

   float buffertime;

   /**
    * Counter stamp for word entries, raised on each disk read or write of one and renumbered by
    * each sweep.
    */
   int bufferNumber = 0;

   /**
    * In-memory copy of the root; its nodeOffset 0 maps to baseOffset.
    */
   Node_R root;

   boolean verbose = true;

   /**
    * Rebuilds the index from a file with one word per line. Any failure exits the process with
    * a nonzero status, so the return is always true.
    */
   public final boolean build(String fileName) {

      // Drops any old index before initIndex reopens the same path and writes a fresh header and
      // empty root.
      indexFile.delete();

      int count = 0;
      int wordCount = 0;
      initIndex();
      try {
         String soundexValue;

         String readLine = "";

         BufferedReader bufReader = new BufferedReader
                                                 (new FileReader(fileName));
         // readLine is tested again inside the loop because the final call returns null at end of
         // input.
         while (readLine != null) {

            readLine = bufReader.readLine();

            if (readLine != null) {
               // Each line is taken whole and keyed by its code; add descends from root and
               // appends the line to the list where that code ends.
               soundexValue = j_util.soundex(readLine);

               add(readLine, soundexValue, root);

               if (verbose) {
                  wordCount++;
                  count++;
                  if (count == 100 ) {
                     System.out.println("Word " + wordCount + " " + readLine);
                     count = 0;
                  }
               }
            }
         }

         bufReader.close();

         // Set only once every line has been added, since any failure exits before this point.
         indexReady = true;

         return true;
      }
      catch (Exception e) {
         System.out.println(e);
         e.printStackTrace();
         System.exit(-1);
      }

      return true;
   }


   /**
    * Caches a word entry while fewer than dataBufferCap are held. When the cache is full, it
    * instead drops every entry stamped below bufferNumber minus dataBufferLimit, renumbers the
    * survivors from 1 and sets bufferNumber to their count; the incoming node is not stored on
    * that path. Example: entries stamped 5, 6 and 7 with an incoming 8 give a cutoff of 7, so 5
    * and 6 go, 7 becomes 1 and bufferNumber becomes 1.
    */
   private final void addNode_DBuffer(Node_D node) {

      if (dataBuffer.size() < dataBufferCap) {

         Integer intHash = new Integer(node.nodeOffset);

         dataBuffer.put(intHash, node);
      }
      else {
         Enumeration e = dataBuffer.keys();
         Integer intKey;

         Node_D currentNode;

         int iNum = 0;
         int jNum = 0;

         while(e.hasMoreElements()) {
            intKey = (Integer) e.nextElement();

            currentNode = (Node_D) dataBuffer.get(intKey);

            if (currentNode.lastAccess < (bufferNumber - dataBufferLimit)) {
               dataBuffer.remove(intKey);
               jNum = jNum + 1;
            }
            else {
               iNum = iNum + 1;
               currentNode.lastAccess = iNum;
            }
         }
         bufferNumber = iNum;
      }
   }

   /* Walks the soundex code down the index; returns true if the word is
    * stored under it, otherwise collects close matches into suggestions. */
   public boolean search(String soundex, String word, 
                         String[] suggestions) throws IOException{        

      // The code must start with an uppercase A–Z, or index falls outside the root's 26 slots and
      // the lookup throws; an empty code throws at charAt.
      char ch = soundex.charAt(0);
      int index = ch - 'A';
      boolean found = false;
      int numSuggestions = 0;
      
      int iPos = 1;

      if (root == null) {
          return found;
      }

      if (root.child[index] != 0) {

          Node_S curNode = readNode(root.child[index]);        

            // Each later character is a digit 0–6 offset from '0' (48). Descent stops at the first
            // digit that has no child, so a code like C532 whose last node is absent is compared
            // against the words stored at the C53 node.
            while ((iPos < soundex.length()) &&
                   (curNode.child[soundex.charAt(iPos) - 48] != 0)) {

               curNode = readNode(curNode.child[soundex.charAt(iPos)
                                                                  - 48]);
               
               iPos++;
            }            
            
            // A zero dataOffset means no word ends at this node, so found stays false and nothing
            // is suggested.
            if (curNode.dataOffset != 0) {                
                
                Node_D curDataNode = getNode_D(curNode.dataOffset);
                
                // Matching here ignores case, unlike addDataNode's duplicate check.
                if (curDataNode.dataElement.toUpperCase().equals
                                          (word.toUpperCase())) {
                    
                    found = true;
                }
                else {

                    // A near miss scoring at least 0.6 fills slot 0 with no length check, so
                    // suggestions needs at least one slot whenever that can happen.
                    if (j_util.eqscore(curDataNode.dataElement,word) >= 0.6) {
                        suggestions[0] = curDataNode.dataElement;
                        numSuggestions++;
                    }
                }
      
                // Walks the chain until a zero next offset or a match; entries after a match are
                // not compared, but suggestions already made stay in the array.
                while (curDataNode.nextNodeOffset != 0 && !found) {
                    
                    curDataNode = getNode_D(curDataNode.nextNodeOffset);
                    
                    if (curDataNode.dataElement.toUpperCase().equals
                        (word.toUpperCase())) {
                      
                        found = true;
                    }
                    else {
                         
                        if (j_util.eqscore(curDataNode.dataElement,word) >= 0.6) {
                            // Near misses beyond the array's length are dropped; unused slots are
                            // left as the caller passed them.
                            if (numSuggestions < suggestions.length) {
                                suggestions[numSuggestions] = curDataNode.dataElement;
                                numSuggestions++;
                            }
                        }
                    }     
                }
            }
            
      }
             
      return found;
   }


   /**
    * Opens SNDSPELL.JDX, a path resolved against the working directory.
    */
   public SpellIndex() {

      this("SNDSPELL.JDX");
   }

   /**
    * Opens an existing index for lookups and further adds. If the file is absent, indexReady stays
    * false and root stays null until build runs.
    */
   public SpellIndex(String indexFileName) {



      for (int iPos = 0; iPos < 28; iPos++) {

            nullNode[iPos] = 0;
      }


      nodeBuffer = new Hashtable(bufferCapacity);
      dataBuffer = new Hashtable(dataBufferCap);

      totalhits = 0;
      buffertime = 0;


      indexFile = new File(indexFileName);

      if(indexFile.exists()) {

         try {

            jdx = new RandomAccessFile(indexFile, "rw");

            // The stored free offset sits just before baseOffset; loading it lets later adds
            // append after the existing data.
            jdx.seek(baseOffset - 4);

            logicalOffset = jdx.readInt();

            root = new Node_R();
            root.nodeOffset = 0;

            try {

               jdx.seek(baseOffset);

               int iPos = 0;

               // Only the 26 root slots are loaded here; inner nodes and words are read on demand
               // through the caches.
               do {

                  root.child[iPos] = jdx.readInt();

                   iPos++;

               } while (iPos < 26);
            }
            catch (Exception e) {

               // A failure while reading the root slots ends the process, whereas a failure
               // opening the file or reading the offset is only printed and leaves root null.
               System.out.println(e);
               e.printStackTrace();
               System.exit(-1);
            }
         }
         catch (Exception e) {

            System.out.println(e);
            e.printStackTrace();
         }

         // Set only when the open and header read above succeeded.
         indexReady = (root != null);
      }
      else {

         System.out.println("Spell Checker Index File [" + indexFileName +
                            "] was not found.");
         indexReady = false;
      }

      if (indexReady) {

         // indexName stays null when the index is not ready.
         indexName = indexFileName;
      }
  }

   /**
    * Consumes one code digit per call. The digit picks one of the node's seven slots, an empty
    * slot gets a new zeroed node at logicalOffset, and the method recurses on that child with the
    * rest of the code. Once the code is used up, the word is appended to this node's list. A
    * non-digit or a digit above 6 puts index outside the slots and throws.
    */
   public final boolean add(String nameElement, String soundCode, Node_S hNode) {

   if (soundCode.length() > 0) {

      char ch = soundCode.charAt(0);

      int index = ch - '0';

      // The slot must take logicalOffset before newNode advances it by 32; updateNode then writes
      // only that one slot to disk.
      if (hNode.child[index] == 0) {
         hNode.child[index] = logicalOffset;
         newNode(hNode.child[index]);
         updateNode(hNode, index);
      }

      add(nameElement, soundCode.substring(1), readNode(hNode.child[index]));
   }
   else {

      addDataNode(hNode, nameElement);
   }
      return true;
   }

   /**
    * Entry point from build. The first code character picks a root slot and the rest of the code
    * continues in the Node_S overload. An empty code only rewrites all 26 root slots and stores no
    * word.
    */
   public final boolean add(String nameElement, String soundCode, Node_R hNode) {

   if (soundCode.length() > 0) {

      char ch = soundCode.charAt(0);

      int index = ch - 'A';

      if (hNode.child[index] == 0) {
         hNode.child[index] = logicalOffset;
         newNode(hNode.child[index]);
         updateNode(hNode, index);
      }

      add(nameElement, soundCode.substring(1), readNode(hNode.child[index]));
   }
   else {

      updateNode(hNode);
   }
      return true;
   }

   /**
    * Writes the signature, a zero free offset and 26 zero root slots. It then sets logicalOffset
    * to 104 (26 × 4) and saves it, so the first inner node lands right after the root.
    */
   public final void initIndex() {

      try {
         jdx = new RandomAccessFile(indexFile, "rw");

         jdx.seek(0);

         // writeBytes stores one byte per char, which is the byte count that baseOffset relies on.
         jdx.writeBytes("sndspell1.0\u001a");

         logicalOffset = 0;
         writeOffset();

         root = new Node_R();
         root.nodeOffset = 0;

         try {

            jdx.seek(baseOffset);

            int iPos = 0;

            do {

                jdx.writeInt(0);

                iPos++;

            } while (iPos < 26);

            logicalOffset += 26 * 4;

           writeOffset();
         }
         catch (Exception e) {

            System.out.println(e);
            e.printStackTrace();
            System.exit(-1);
         }
      }
      catch (Exception e) {

         System.out.println(e);
         e.printStackTrace();
         System.exit(-1);
      }
   } 

   /**
    * Persists logicalOffset in the header int at baseOffset − 4; it is called after each
    * allocation so a reopened file resumes appending at the right place.
    */
   public final void writeOffset() {

      try {

         jdx.seek(baseOffset - 4);
         jdx.writeInt(logicalOffset);
      }
      catch (Exception e) {

         System.out.println(e);
         e.printStackTrace();
         System.exit(-1);
      }
   }

   /**
    * Stamps the entry, offers it to the cache, and writes it at its own offset: writeUTF (two
    * length bytes plus the encoded text), then the next offset. Example: CAT takes 2 + 3 + 4 = 9
    * bytes. Rewriting an entry with unchanged text keeps its length, so it fits in place, and the
    * file pointer ends just past the entry.
    */
   private final void addNode_D(Node_D node) throws IOException {

      bufferNumber++;
      node.lastAccess =  bufferNumber;

      addNode_DBuffer(node);

      jdx.seek(baseOffset + node.nodeOffset);

      jdx.writeUTF(node.dataElement);
      jdx.writeInt(node.nextNodeOffset);
   }

   /**
    * Writes a single root slot; with nodeOffset 0, slot 3 lands at baseOffset + 12.
    */
   public final boolean updateNode(Node_R node, int index) {

      try {

         jdx.seek(baseOffset + node.nodeOffset + (index * 4));

         jdx.writeInt(node.child[index]);
      }
      catch (Exception e) {

         System.out.println("updateNode: " + e);
         System.out.println(node.toString());
         e.printStackTrace();
         System.exit(-1);
      }

      return true;
   }

   /**
    * Rewrites all 26 root slots from memory.
    */
   public final boolean updateNode(Node_R node) {

      try {

         jdx.seek(baseOffset + node.nodeOffset);

         int iPos = 0;

         do { 
             jdx.writeInt(node.child[iPos]);
             
             iPos++;
             
         } while (iPos < 26);
      }
      catch (Exception e) {

         System.out.println("updateNode: " + e);
         System.out.println(node.toString());
         e.printStackTrace();
         System.exit(-1);
      }

      return true;
   }

   /**
    * Writes one child slot of an inner node at baseOffset + nodeOffset + index × 4 and leaves its
    * other slots and data offset unchanged on disk.
    */
   public final boolean updateNode(Node_S node, int index) {

      try {

        jdx.seek(baseOffset + node.nodeOffset + (index * 4));

        jdx.writeInt(node.child[index]);
      }
      catch (Exception e) {

         System.out.println("updateNode: " + e);
         System.out.println(node.toString());
         e.printStackTrace();
         System.exit(-1);
      }

      return true;
   }

   /**
    * Rewrites all eight ints of an inner node; addDataNode calls it after setting dataOffset.
    */
   public final boolean updateNode(Node_S node) {

      try {

         jdx.seek(baseOffset + node.nodeOffset);

         int iPos = 0;

         do {

            jdx.writeInt(node.child[iPos]);

            iPos++;

         } while (iPos < 7);

         jdx.writeInt(node.dataOffset);
      }
      catch (Exception e) {

         System.out.println(e);
         e.printStackTrace();
         System.exit(-1);
      }

      return true;
   }

   /**
    * Writes a zeroed 32-byte inner node at offset and advances logicalOffset by 32 whatever offset
    * is given, so callers must pass the current logicalOffset.
    */
   public final boolean newNode(int offset) {

      try {

         jdx.seek(baseOffset + offset);

         jdx.write(nullNode);

         jdx.writeInt(0);

         // seven child offsets plus the data offset
         logicalOffset = logicalOffset + 8 * 4;

         writeOffset();
      }
      catch (Exception e) {

         System.out.println("NEW NODE: " + e);
         e.printStackTrace();
         System.exit(-1);
      }

      return true;
   }

   /**
    * Returns an inner node from nodeBuffer or reads its eight ints from disk. Each cache hit adds
    * its idle time, now minus lastAccess in milliseconds, to buffertime. A disk read caches the
    * node while fewer than bufferCapacity are held. Otherwise it sweeps out entries idle more than
    * twice the average per hit and resets both counters, and the node just read is returned
    * without being cached.
    */
   public Node_S readNode(int nodeOffset) {

      Node_S  dataNode;

      if (nodeBuffer.containsKey(new Integer(nodeOffset))) {

         Integer intHash = new Integer(nodeOffset);

         dataNode = (Node_S)nodeBuffer.get(intHash);
         totalhits++;
         buffertime += (System.currentTimeMillis() - dataNode.lastAccess);
         dataNode.lastAccess = System.currentTimeMillis();
      }
      else {

         dataNode = new Node_S();

         try {

            jdx.seek(baseOffset + nodeOffset);

            int iPos = 0;

            do {

                dataNode.child[iPos] = jdx.readInt();

                iPos++;

            } while (iPos < 7);

            dataNode.dataOffset = jdx.readInt();
            dataNode.nodeOffset = nodeOffset;
         }
         catch (IOException e) {

            System.out.println("READ NODE: " + e);
            System.out.println("Trying to read logical offset " +
                               Integer.toHexString(nodeOffset));

            System.out.println("Trying to read actual offset " +
                               Integer.toHexString(baseOffset + nodeOffset));


            e.printStackTrace();
            // Any read failure, such as an offset past the end of the file, ends the process.
            System.exit(-1);
         }

         dataNode.lastAccess = System.currentTimeMillis();

         if (nodeBuffer.size() < bufferCapacity) {

            Integer intHash = new Integer(nodeOffset);
            nodeBuffer.put(intHash, dataNode);

         }
         else {

            Enumeration e = nodeBuffer.keys();
            Integer intKey;

            int jNum = 0;

            while(e.hasMoreElements()) {
               intKey = (Integer) e.nextElement();

               // Example: 4 hits totalling 200 ms give a 50 ms average, so entries idle over 100
               // ms go. With no hits since the last sweep the threshold is 0f/0f, which is NaN, so
               // the comparison is false and nothing is removed.
               if ((System.currentTimeMillis() - 
                    ((Node_S)nodeBuffer.get(intKey)).lastAccess) >
                   ((buffertime / totalhits) * 2)) {

                  nodeBuffer.remove(intKey);

                  jNum = jNum + 1;
               }
            }

            buffertime = 0;
            totalhits = 0;
         }
      }

      return dataNode;
   }

   public final void setVerbose(boolean sVerbose) {

      verbose = sVerbose;
   }

   public final boolean getVerbose() {

      return verbose;
   }

   /**
    * True after the constructor loaded an existing root or after build finished.
    */
   public final boolean isIndexReady() {

      return indexReady;
   }

   /**
    * Appends a word to the list starting at nameKey.dataOffset, unless an entry with exactly the
    * same text, case included, is already there. The new entry goes at logicalOffset and is linked
    * from the inner node when the list is empty, otherwise from the current tail, which is
    * rewritten in place. It returns true even when an IOException is caught and only printed.
    */
   public final boolean addDataNode(Node_S nameKey, String nameElement) {

      try {

         Node_D dataHolderNode = null;

         int nextOffset = nameKey.dataOffset;
         boolean flag = false;

         // When this loop ends without a match, dataHolderNode is the tail, or null when the list
         // is empty.
         while (nextOffset != 0 && flag == false) {

            dataHolderNode = getNode_D(nextOffset);

            if (dataHolderNode.dataElement.equals(nameElement)) {

               flag = true;
            }
            else {

               nextOffset = dataHolderNode.nextNodeOffset;
            }
         }
         if (flag == false) {

            if (nameKey.dataOffset == 0) {

               nameKey.dataOffset = logicalOffset;
               nameKey.lastAccess = System.currentTimeMillis();

               updateNode(nameKey);
            }
            else {
               dataHolderNode.nextNodeOffset = logicalOffset;

               addNode_D(dataHolderNode);
            }

            Node_D newNode = new Node_D();

            newNode.nodeOffset = logicalOffset;
            newNode.dataElement = nameElement;

            newNode.nextNodeOffset = 0;

            // Written last so the file pointer ends just past the new entry.
            addNode_D(newNode);

            // The free offset becomes the end of that entry: CAT written at logicalOffset 200
            // takes 9 bytes, leaving 209.
            logicalOffset = (int) (jdx.getFilePointer() - baseOffset);

            writeOffset();
         }
      }
      catch (IOException e) {

         System.out.println(e);
      }

      return true;
   }

   /**
    * Returns a cached word entry, or reads one from disk, stamps it with the next bufferNumber and
    * offers it to dataBuffer; a cache hit does not refresh its stamp.
    */
   private final Node_D getNode_D(int nodeOffset) throws IOException {

      Node_D nodeData = new Node_D();

      if (dataBuffer.containsKey(new Integer(nodeOffset))) {

         nodeData = (Node_D) dataBuffer.get(new Integer(nodeOffset));
      }
      else {
         jdx.seek(baseOffset + nodeOffset);

         nodeData  = new Node_D();

         nodeData.nodeOffset = nodeOffset;

         nodeData.dataElement = jdx.readUTF();
         nodeData.nextNodeOffset = jdx.readInt();

         bufferNumber++;
         nodeData.lastAccess = bufferNumber;
         addNode_DBuffer(nodeData);
      }

      return nodeData;
   }

   public boolean remove(String searchName) {

      return true;
   }
}
