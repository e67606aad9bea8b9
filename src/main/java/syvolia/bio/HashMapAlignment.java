package syvolia.bio;

import java.util.ArrayList;
import java.util.Arrays;

import pal.alignment.Alignment;
import pal.datatype.DataType;
import pal.misc.Identifier;

/**
 * <p>Title:Hash Map simple alignment class </p>
 * <p>Description: This gets around the problem of Ids being saved as
 * a sorted array. Thats good when your looking for a sequence name
 * but bad when its an option in a gui and the users uses sequence number
 * </p>
 *
 */
public class HashMapAlignment
    implements Alignment {
  /**
   * Sequences and identifiers sit in two parallel lists, so index i means the i-th added sequence
   * rather than a sorted position.
   */
  private ArrayList sequenceData;
  private ArrayList ids;
  private DataType type;

  public HashMapAlignment() {
    sequenceData = new ArrayList();
    ids = new ArrayList();
    type=DataType.Utils.getInstance(DataType.NUCLEOTIDES);
  }

  public HashMapAlignment(Alignment a) {
    sequenceData = new ArrayList();
    ids = new ArrayList();
    // Keeps the source's data type and sequence order.
    type=a.getDataType();
    for (int i = 0; i < a.getSequenceCount(); i++) {
      sequenceData.add(a.getAlignedSequenceString(i));
      ids.add(a.getIdentifier(i));
    }
  }

  /**
   * getAlignedSequenceString
   *
   * @param sequence int
   * @return String
   */
  public String getAlignedSequenceString(int sequence) {
    return (String) sequenceData.get(sequence);
  }

  /**
   * addAlignedSequenceString
   *
   * @param label String
   * @param s String
   */
  public void addAlignedSequenceString(String label, String s) {
    // Bad characters are only reported; the sequence is still added.
    if(!checkSequenceChars(s))
    System.err.println("The Problems dectected was on sequence name:"+label);

    sequenceData.add(s);
    // Adding to both lists together keeps them the same length, which getIdCount relies on.
    ids.add(new Identifier(label));
  }

  /**
   * setAlignedSequenceString
   *
   * @param sequence int
   * @param s String
   */
  public void setAlignedSequenceString(int sequence, String s) {
    sequenceData.set(sequence, s);
  }

  /**
   * setDataType
   *
   * @param t DataType
   */
  public void setDataType(DataType t) {
    type = t;
  }

  /**
   * getData
   *
   * @param seq int
   * @param site int
   * @return char
   */
  public char getData(int seq, int site) {
    return ((String) sequenceData.get(seq)).charAt(site);
  }

  /**
   * getDataType
   *
   * @return DataType
   */
  public DataType getDataType() {
    return type;
  }

  /**
   * getSequenceCount
   *
   * @return int
   */
  public int getSequenceCount() {
    return sequenceData.size();
  }

  /**
   * getSiteCount
   *
   * @return int
   */
  public int getSiteCount() {
    // Site count comes from the first sequence, so an empty alignment throws
    // IndexOutOfBoundsException.
    return ( (String) sequenceData.get(0)).length();
  }

  /**
   * getIdCount
   *
   * @return int
   */
  public int getIdCount() {
    return sequenceData.size();
  }

  /**
   * getIdentifier
   *
   * @param i int
   * @return Identifier
   */
  public Identifier getIdentifier(int i) {
    return (Identifier) ids.get(i);
  }

  /**
   * setIdentifier
   *
   * @param i int
   * @param id Identifier
   */
  public void setIdentifier(int i, Identifier id) {
    ids.set(i, id);
  }

  /**
   * whichIdNumber
   *
   * @param name String
   * @return int
   */
  public int whichIdNumber(String name) {
    for (int i = 0; i < ids.size(); i++) {
      // Returns the first matching index, or -1 when no name matches.
      if (name.equals( ( (Identifier) ids.get(i)).getName())) {
        return i;
      }
    }
    return -1;
  }

  /**
   * addSequence
   *
   * @param label String
   * @param sequence String
   */
  public void addSequence(String label, String sequence) {
    ids.add(new Identifier(label));
    sequenceData.add(sequence);
  }

  /** Method used to validate chars in in a seq.
   *  Nucleotides,Amino acids etc
   * @param s
   * @return false if one or more chars are not permited for that datatype.
   */
  private boolean checkSequenceChars(String s) {
    char[] chars = s.toCharArray();
    boolean b=true;
    for (int i = 0; i < chars.length; i++) {
      if (type.isUnknownChar(chars[i])) {
        System.err.println("Illegal character at " + i);
        b= false;
      }
    }
    return b;
  }

  private void findGapsUnknowns(String s, boolean[] flags) {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      // A site is dropped if any sequence has an unknown character there; gap characters keep the
      // site.
      if (type.isUnknownChar(chars[i]) && !type.isGapChar(chars[i])) {
        flags[i] = false;
      }
    }
  }

  public HashMapAlignment stripGapsAndUnknows() {
    boolean[] flags = new boolean[this.getSiteCount()];
    Arrays.fill(flags, true);
    //find sites that should be removed e.g unkown chars that are not gaps
    for (int i = 0; i < this.getSequenceCount(); i++) {
      String s = getAlignedSequenceString(i);
      findGapsUnknowns(s, flags);
    }

    int count = 0;
    for (int i = 0; i < this.getSiteCount(); i++) {
      if (flags[i])count++;
    }

    HashMapAlignment hma = new HashMapAlignment();
    // Must be set before sequences are added, since addAlignedSequenceString checks characters
    // against this type.
    hma.setDataType(this.getDataType());

    for (int i = 0; i < this.getSequenceCount(); i++) {

      char[] seq = new char[count];
      // j counts output positions and offset counts skipped sites. On a dropped site, offset grows
      // and j is stepped back so the same slot is retried. With flags {true, false, true}, count
      // is 2 and sites 0 and 2 are kept.
      for (int j = 0, offset = 0; j < count; j++) {
        if (flags[j + offset]) {
          seq[j] = this.getData(i, j + offset);
        }
        else {
          offset++;
          j--;
        }
      }
      hma.addAlignedSequenceString(this.getIdentifier(i).getName(),
                                   new String(seq));
    }
    return hma;
  }



}
