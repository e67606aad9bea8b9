package syvolia.bio;

import java.util.ArrayList;
import java.util.List;

import pal.alignment.Alignment;
import pal.alignment.SitePattern;
import pal.datatype.DataType;
import pal.datatype.IUPACNucleotides;
import pal.misc.Identifier;
import pal.tree.Node;
import pal.tree.SimpleTree;
import pal.tree.Tree;

/**
 * <p>Title: Pal Syvolia Utilies </p>
 * <p>Description: A set of utilies reflecting current Trees and Data representations
 * so that one model is used PHY/SyvoLiaTree NEXUS&PAL</p>
 *
 */
public final class PalUtil {
  
  /**
   * Creates a leaf node for every sequence in the alignment, holding the
   * site probabilities of that sequence.
   * @param alignment AlignmentWraper
   * @return List
   */
  public static final List getleafNodes(AlignmentWraper alignment) {
    // One leaf per sequence, in alignment order, all sharing one new TreeData.
    ArrayList list = new ArrayList();
    TreeData tree = new TreeData();
    Leaf leaf;
    for (int i = 0; i < alignment.getSequenceCount(); i++) {
      leaf = new Leaf(tree);
      leaf.setName(alignment.getIdentifier(i).getName());
      leaf.setSequenceProbabilities(getSequenceData(alignment.getSitePattern(),
          i));
      list.add(leaf);
    }
    return list;
  }

  /**
   * Converts a pal sdk tree to a syvolia tree representaion.
   * @param root Tree
   * @param alignment AlignmentWraper
   * @return TreeNode
   */
  public static final TreeNode convertFromPal(Tree root,
                                              AlignmentWraper alignment) {

    // The root starts at height 0 and every descendant sits lower by its branch length, so heights
    // below the root are negative until the whole tree goes through moveTree with its tree height.
    TreeData treeData = new TreeData();
    TreeNode newRoot = new SimpleNode(treeData);

    newRoot.setHeight(0);
    addPalChildren(newRoot, root.getRoot(), alignment.getSitePattern());
    TreeNode.Utils.moveTree(newRoot, TreeNode.Utils.getTreeHeight(newRoot));
    return newRoot;
  }


  /**
   * Abut goes through each pal node checking to see if its a leaf node and if
   * so checks to see if their are sequence data.
   * Recuseivly calls up to add every child from the pal representaion.
   * @param syvoliaRoot TreeNode
   * @param palNode Node
   * @param alignment Alignment
   */
  private static final void addPalChildren(TreeNode syvoliaRoot,
                                           Node palNode,
                                           SitePattern
                                           alignment) {
    for (int i = 0; i < palNode.getChildCount(); i++) {
      TreeNode tn = null;
      if (palNode.getChild(i).isLeaf()) {
        tn = new Leaf(syvoliaRoot.getTreeData());
        // With no site pattern a leaf is given neither data nor name, since both are set only in
        // setSequenceData.
        if (alignment != null) {
          setSequenceData( (Leaf) tn, palNode.getChild(i), alignment);
        }
      }
      else {
        tn = new SimpleNode(syvoliaRoot.getTreeData());
      }

      // For example, a parent at height 0 with a branch length of 0.3 gives the child a height of
      // -0.3.
      tn.setHeight(syvoliaRoot.getHeight() - palNode.getChild(i).
                   getBranchLength());
      syvoliaRoot.addChild(tn);
      if (!palNode.getChild(i).isLeaf()) {
        addPalChildren(tn, palNode.getChild(i), alignment);
      }
    }
  }

  /**
   * Uses an array of doubles to set the presence of a particular species at a site.
   * @param leaf Leaf
   * @param palNode Node
   * @param alignment Alignment
   */
  private static final void setSequenceData(Leaf leaf,
                                            Node palNode,
                                            SitePattern alignment) {
    double[][] seq;
    Identifier id = palNode.getIdentifier();
    int i;
    // The node's name must occur among the pattern's identifiers; the search has no upper bound.
    for (i = 0; !id.getName().
         equals(alignment.getIdentifier(i).getName()); i++);
    seq = getSequenceData(alignment, i);

    leaf.setSequenceProbabilities(seq);
    leaf.setName(id.getName());
  }

  /**
   * Get sites that occur at a particular Leaf location by matching the
   * labal/name of the seq
   * @param alignment Alignment
   * @param label String
   * @return double[][]
   */
  public static final double[][] getSequenceData(SitePattern alignment,
                                                 String label) {
    int i;
    // The label must match an identifier in the pattern; matching is by exact name.
    for (i = 0; !label.equals(alignment.getIdentifier(i).getName()); i++);
    return getSequenceData(alignment, i);
  }

  /**
   * Get sites that occur at a particular Leaf location by the seq
   * index position
   * @param alignment Alignment
   * @param seqIndex int
   * @return double[][]
   */
  public static final double[][] getSequenceData(SitePattern alignment,
                                                 int seqIndex) {

    // Indexed [state][pattern], so columns follow site patterns, not raw sites.
    double[][] seq = new
        double[alignment.getDataType().getNumStates()][alignment.
        getNumberOfPatterns()];

    DataType type = alignment.getDataType();
    //this fill the defaults if unkown chars are occures
    //eg all seq probablites are equal ie if seq is "A" or "-" or "N"
    //siteState will be equal to the same everyones
    int siteState;
    // Each column is one-hot at the observed state; an unknown state sets every row to 1, so every
    // state is equally possible.
    for (int j = 0; j < seq[0].length; j++) {
      siteState = type.getState(alignment.getPatternData(seqIndex, j));
      if (type.isUnknownState(siteState)) {
        for (int i = 0; i < seq.length; i++) {
          seq[i][j] = 1;
        }
      }
      else {
        seq[siteState][j] = 1;
      }
    }
    return seq;
  }

  /**
   * getPalTree
   *
   * @param syvoliaTree TreeNode
   * @return Tree
   */
  public static final Tree getPalTree(TreeNode syvoliaTree) {
    pal.tree.SimpleNode node = getPalNodes(syvoliaTree);
    return new SimpleTree(node);
  }

  /**
   * getPalNodes
   *
   * @param syvoliaNode TreeNode
   * @return SimpleNode
   */
  private static final pal.tree.SimpleNode getPalNodes(TreeNode syvoliaNode) {
    double length = 0;
    if (!TreeNode.Utils.isRoot(syvoliaNode)) {
      // A branch length is the parent's height minus this node's height; the root gets 0.
      length = syvoliaNode.getParent().getHeight() - syvoliaNode.getHeight();
    }
    pal.tree.SimpleNode node;
    if (TreeNode.Utils.isLeaf(syvoliaNode)) {
      // Every leaf in the tree is expected to be a Leaf, for its name.
      node = new pal.tree.SimpleNode( ( (Leaf) syvoliaNode).getName(), length);
      node.setNodeHeight(syvoliaNode.getHeight());
      return node;
    }
    else {
      node = new pal.tree.SimpleNode();
      node.setBranchLength(length);
      node.setNodeHeight(syvoliaNode.getHeight());
    }
    for (int i = 0; i < syvoliaNode.getNumberChildren(); i++) {
      node.addChild(getPalNodes(syvoliaNode.getChild(i)));
    }
    return node;
  }

  /**
   * getDataTypeName
   *
   * @param dt DataType
   * @return String
   */
  public static String getDataTypeName(DataType dt) {
    return dt.toString();
  }

  /**
   * Always returns the IUPAC nucleotide data type; the name is ignored.
   */
  public static DataType getDataTypeFromName(String name) {
    return IUPACNucleotides.DEFAULT_INSTANCE;
  }

  /**
   * Used to chage Alignment interface to AligmentWarper interface.
   * If the interface is already of that type then it is returned.
   * Otherwise it is loaded into the wraper
   * @param a Alignment
   * @return AlignmentWraper
   */
  public static final AlignmentWraper getAlignmentWraper(Alignment a) {
    // An existing wrapper is returned as is, so callers share its cached SitePattern.
    if (a instanceof AlignmentWraper)return (AlignmentWraper) a;
    else {
      return new AlignmentWraper(a);
    }
  }

  /**
   * Adds only a fixed serialVersionUID to the outer class.
   */
  static public class HashMapAlignment
      extends syvolia.bio.HashMapAlignment {
    public static final long serialVersionUID = -5613814045502473155L;
  }

  //an Alignment implmetaiton thats suvivable
  static public class AlignmentWraper
      implements Alignment {

    private Alignment alignment;
    /**
     * Not serialized; after deserialization it is null and getSitePattern builds it again.
     */
    private transient SitePattern sitePattern;

    /**
     * Loads the alignment into the AlignmentWaper.
     * The Alignment is copied into a seriamiling alignment that can be saved.
     * @param a Alignment
     */
    public AlignmentWraper(Alignment a) {
      // Holds a HashMapAlignment copy of the sequence strings, in the source's order, so the held
      // alignment can be serialized.
      alignment = new syvolia.bio.HashMapAlignment(a);
 
    }

    /**
     * getAlignedSequenceString
     *
     * @param sequence int
     * @return String
     */
    public String getAlignedSequenceString(int sequence) {
      return alignment.getAlignedSequenceString(sequence);
    }

    /**
     * getData
     *
     * @param seq int
     * @param site int
     * @return char
     */
    public char getData(int seq, int site) {
      return alignment.getData(seq, site);
    }

    /**
     * getDataType
     *
     * @return DataType
     */
    public DataType getDataType() {
      return alignment.getDataType();
    }

    /**
     * getSequenceCount
     *
     * @return int
     */
    public int getSequenceCount() {
      return alignment.getSequenceCount();
    }

    /**
     * getSiteCount
     *
     * @return int
     */
    public int getSiteCount() {
      return alignment.getSiteCount();
    }

    /**
     * getIdCount
     *
     * @return int
     */
    public int getIdCount() {
      return alignment.getIdCount();
    }

    /**
     * getIdentifier
     *
     * @param i int
     * @return Identifier
     */
    public Identifier getIdentifier(int i) {
      return alignment.getIdentifier(i);
    }

    /**
     * setIdentifier
     *
     * @param i int
     * @param id Identifier
     */
    public void setIdentifier(int i, Identifier id) {
      alignment.setIdentifier(i, id);
    }

    /**
     * whichIdNumber
     *
     * @param name String
     * @return int
     */
    public int whichIdNumber(String name) {
      return alignment.whichIdNumber(name);
    }

    public String toString(){
      // The hash code tells apart wrappers that have the same dimensions.
      return ("Alignmnet "+alignment.getSequenceCount()+"X"+alignment.
                                  getSiteCount())+" "+ this.hashCode();
    }

    /**
     * Get the support class SitePattern.
     * If this is unavailable at the time of request its set.
     * @return SitePattern
     */
    public SitePattern getSitePattern() {
      // Built on first request and then reused; identifiers changed later through setIdentifier do
      // not reach the cached pattern.
      if (sitePattern == null) {
        sitePattern = SitePattern.getSitePattern(this.alignment);
      }
      return sitePattern;
    }

    /**
     * Get the inner held alignment
     * @return Alignment
     */
    public Alignment getAlignment(){
      return this.alignment;
    }

  }
}
