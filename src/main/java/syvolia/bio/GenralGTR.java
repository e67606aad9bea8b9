package syvolia.bio;

import java.io.PrintWriter;

import pal.datatype.DataType;
import pal.substmodel.AbstractRateMatrix;

/**
 * <p>Title: GTR model </p>
 * <p>Description: A general GTR model of the sub st rate matrix
 * with N*(n-1)/2 parameters</p>
 *
 */

public class GenralGTR extends AbstractRateMatrix {
  private int rowIndex[];
  private int coloumIndex[];
  /**
   * Fixed so serialized instances stay readable after the class is recompiled.
   */
  public static final long serialVersionUID = -7340093087209780340L;
  /**
   * Starts with uniform frequencies, one index pair per unordered state pair, and parameter 0 at
   * its default.
   */
  public GenralGTR(DataType type) {
    super(type.getNumStates());
    //init freq arrays
    double freq[] = new double[type.getNumStates()];
    for (int i = 0; i < freq.length; i++)freq[i] = 1.0 / freq.length;
    this.setFrequencies(freq);//set freq
    // Must come before initIndexsAndRate, which takes the state count from getDataType().
    this.setDataType(type);//set pal safty
    initIndexsAndRate();
    setParameter(this.getDefaultValue(0),0); //need to set the straps
  }

  public GenralGTR(DataType type, double[] freq) {
    this(type);
    this.setFrequencies(freq);
    // Builds the same pair tables again; only the frequencies change compared with the
    // one-argument constructor.
    initIndexsAndRate();
  }


  private void initIndexsAndRate() {
    int states = this.getDataType().getNumStates();
    // Unordered state pairs: for 20 states, (400 - 20) / 2 = 190.
    int size = ( (states * states) - states) / 2;
    rowIndex = new int[size];
    coloumIndex = new int[size];
    int counter = 0;
    // Parameter k walks the upper triangle row by row, so (0,1) is parameter 0 and (0,2) is
    // parameter 1.
    for (int row = 0; row < states - 1; row++) {
      for (int col = row + 1; col < states; col++) {
        rowIndex[counter] = row;
        coloumIndex[counter] = col;
        counter++;
      }
    }

  }


  public int getModelID() {
    return -1;
  }

  public String getUniqueName() {
    return "Genral GTR";
  }

  /**
   * getParameterName
   *
   * @param i int
   * @return String
   */
  public String getParameterName(int i) {

    // Parameter i is named after the characters of its row and column states, joined by "-->".
    return String.valueOf(this.getDataType().getChar(getRowIndex(i))) + "-->" +
        this.getDataType().getChar(getColoumIndex(i));
  }

  /**
   * report
   *
   * @param out PrintWriter
   */
  public void report(PrintWriter out) {
    out.println("Get robin to fix it");
  }

  /**
   * getNumParameters
   *
   * @return int
   */
  public int getNumParameters() {
    int states = this.getDataType().getNumStates();
    // Kept in step with the pair-table size from initIndexsAndRate.
    return ( (states * states) - states) / 2;
  }

  public void setParameterSE(double paramSE, int n) {

  }

  /**
   * getLowerLimit
   *
   * @param n int
   * @return double
   */
  public double getLowerLimit(int n) {
    // Every parameter has the range 0 to 100000000 and a default of 1.
    return 0;

  }

  /**
   * getUpperLimit
   *
   * @param n int
   * @return double
   */
  public double getUpperLimit(int n) {
    return 100000000;
  }

  /**
   * getDefaultValue
   *
   * @param n int
   * @return double
   */
  public double getDefaultValue(int n) {
    return 1;
  }

  /**
   * getColoumIndex
   *
   * @param n int
   * @return int
   */
  private int getColoumIndex(int n) {
    return coloumIndex[n];
  }

  /**
   * getRowIndex
   *
   * @param n int
   * @return int
   */
  private int getRowIndex(int n) {
    return rowIndex[n];
  }

  protected void rebuildRateMatrix(double rate[][], double parameters[]) {
    // Only cells above the diagonal are written; indices come from the pair tables.
    for (int i = 0; i < parameters.length; i++)
      rate[getRowIndex(i)][getColoumIndex(i)] = parameters[i];
  }


}
