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

public class  GeneralRateMatrix

    extends AbstractRateMatrix {
  private int[] rowIndex;
  private int[] coloumIndex;

  /**
   * Builds the type with uniform frequencies, one index pair per unordered state pair, and
   * parameter 0 set to its default.
   */
  public GeneralRateMatrix(DataType type) {
    super(type.getNumStates());
    //init freq arrays
    double[] freq = new double[type.getNumStates()];
    for (int i = 0; i < freq.length; i++)freq[i] = 1.0 / freq.length;
    setFrequencies(freq);//set freq
    // Must precede initIndexsAndRate, which reads the state count from getDataType().
    setDataType(type);//set pal safty
    initIndexsAndRate();
    // Only parameter 0 is set here, to getDefaultValue(0), which is 1.
    setParameter(getDefaultValue(0), 0); //need to set the straps
  }

  public GeneralRateMatrix(DataType type, double[] freq) {
    this(type);
    setFrequencies(freq);
    // Rebuilds the same pair tables, since the data type is unchanged; only the frequencies differ
    // from the one-argument form.
    initIndexsAndRate();
  }


  private void initIndexsAndRate() {
    int states = this.getDataType().getNumStates();
    // Number of unordered state pairs, e.g. 4 states give (16 - 4) / 2 = 6.
    int size = ( (states * states) - states) / 2;
    rowIndex = new int[size];
    coloumIndex = new int[size];
    int counter = 0;
    // Upper triangle in row order: with 4 states, parameters 0..5 map to (0,1), (0,2), (0,3),
    // (1,2), (1,3), (2,3).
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

    // Name of the form "x-->y", using the data type's characters for the row and column states of
    // parameter i.
    return String.valueOf(this.getDataType().getChar(getRowIndex(i))) +
        "-->" +
        this.getDataType().getChar(getColoumIndex(i));
  }

  /**
   * report
   *
   * @param out PrintWriter
   */
  public void report(PrintWriter out) {
    out.println(this.getClass() +" report(PrintWriter); -->Get robin to fix it");
  }

  /**
   * getNumParameters
   *
   * @return int
   */
  public int getNumParameters() {
    int states = this.getDataType().getNumStates();
    // Must stay equal to the size of the pair tables built in initIndexsAndRate.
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

  protected void rebuildRateMatrix(double[][] rate, double[] parameters) {
    // Writes only upper-triangle cells; a parameters array longer than the pair tables throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < parameters.length; i++)
      rate[getRowIndex(i)][getColoumIndex(i)] = parameters[i];
  }

}
