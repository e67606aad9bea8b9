/*
 * Groups sites into distinct patterns: each site gets an index in `sitePatternIndex` into
 * `patterns`, and each Pattern counts the sites that share it. Patterns come either from per-site
 * pairs of ints, deduplicated through `hashMap`, or from rows of leaf probabilities compared
 * element by element.
 */
package syvolia.bio;

import java.util.Arrays;
import java.util.HashMap;

public final class Patterns {

  private double[][][] patternProbablities;

  private int[] sitePatternIndex;

  Pattern[] patterns;

  private HashMap hashMap = new HashMap();

  private Patterns() {
  }

  public Patterns(final int[] patternA, final int[] patternB) {
    // The arrays are sized to the site count, which is the largest possible number of distinct
    // patterns.
    hashMap = new HashMap(patternA.length * 4);
    sitePatternIndex = new int[patternA.length];
    patterns = new Pattern[patternA.length];

    this.setPatterns(patternA, patternB);

  }

  public Patterns(final Patterns[] p) {
    // Pairs the per-site pattern ids of the first two elements, so both must cover the same number
    // of sites.
    this(p[0].getSitePatternIndex(), p[1].getSitePatternIndex());
  }

  public Patterns(final double[][] leafProbablities) {

    int patternCount = 0;
    sitePatternIndex = new int[leafProbablities.length];
    patterns = new Pattern[leafProbablities.length];
    // A value of -1 marks a site that has not been grouped yet. Rows [x, y, x] give sites 0 and 2
    // pattern 0 with count 2, and site 1 pattern 1.
    Arrays.fill(sitePatternIndex, -1);
    Pattern p;

    for (int i = 0; i < leafProbablities.length; i++) {
      if (sitePatternIndex[i] > -1) {
        continue;
      }
      // The new pattern stores the index of its first site in both fields.
      p = new Pattern(i, i);
      p.setId(patternCount);
      patterns[patternCount] = p;
      sitePatternIndex[i] = p.getId();
      patternCount++;
      hashMap.put(p, p);

      for (int j = i + 1; j < leafProbablities.length; j++) {
        //check for identidia patterns
        if (Arrays.equals(leafProbablities[i], leafProbablities[j])) {
          sitePatternIndex[j] = p.getId();
          p.increment();
        }
      }
    }

  }

  public void setPatterns(final Patterns[] p) {
    this.setPatterns(p[0].getSitePatternIndex(), p[1].getSitePatternIndex());
  }

  public void setPatterns(final int[] patternA, final int[] patternB) {
    hashMap.clear();

    Pattern p, firstP;
    for (int i = 0; i < patternA.length; i++) {
      // Slots below `hashMap.size()` hold patterns that are keys in the map. The slot at that size
      // is therefore free to overwrite or fill.
      p = patterns[hashMap.size()];
      if (p == null) {
        p = new Pattern(patternA[i], patternB[i]);
        patterns[hashMap.size()] = p;
      }
      else {
        p.setPattern(patternA[i], patternB[i]);
      }

      // A repeated pair takes the id of the stored pattern and raises its count. The probe object
      // stays in its slot and is reused for the next site.
      if (hashMap.containsKey(p)) {
        firstP = (Pattern) hashMap.get(p);
        sitePatternIndex[i] = firstP.getId();
        firstP.increment();
      }
      else {
        // Ids run from 0 in first-seen order. For A = [0, 1, 0] and B = [2, 2, 2], the sites get
        // ids 0, 1, 0 with counts 2 and 1.
        p.setId(hashMap.size());
        sitePatternIndex[i] = p.getId();
        hashMap.put(p, p);
      }
    }
  }

  public int getSubPatternAA(final int sPatternIndex) {
    return patterns[sPatternIndex].a;
  }

  public int getSubPatternBB(final int sPatternIndex) {
    return patterns[sPatternIndex].b;
  }

  public int getNumberPatterns() {
    return hashMap.size();
  }

  public int getPatternCount(final int patternIndex) {
    return patterns[patternIndex].getCount();
  }

  public static void main(final String[] args) {

    for (long i = 0; i < 10000L; i++) {
      for (int j = 0; j < 1000; j++) {

        final int[] is = {
            (int) i, j};

      }
    }

  }

  public double[][][] getPatternProbablities() {
    return patternProbablities;
  }

  public Pattern[] getPatterns() {
    return patterns;
  }

  public int[] getSitePatternIndex() {
    return sitePatternIndex;
  }

  public void setPatternProbablities(final double[][][] patternProbablities) {
    this.patternProbablities = patternProbablities;
  }

}
