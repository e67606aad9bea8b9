/*
 * Turns a tree with exactly four leaves into a canonical quartet: the four leaf names in
 * alphabetical order plus a split number 0, 1 or 2 saying which two names the tree pairs together.
 * The constructor sorts the leaves, finds a node whose two children are both leaves, and converts
 * that pair's sorted positions into the split number. Equality and hashing depend on the names and
 * split only, while ordering uses only the weight set later through setWeight. main tallies the
 * split numbers of many random four-leaf trees.
 */
package syvolia.bio;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Quartet implements Comparable
{
    private String[] names = new String[4];
    private int splitID;
    private int weight;
    
    /**
     * Orders Leaf objects by name; any other node type passed in fails the cast.
     */
    public static final Comparator leafNameorder = new Comparator()
    {
        public int compare(Object o1, Object o2)
        {
            Leaf a = (Leaf)o1;
            Leaf b = (Leaf)o2;
            return a.getName().compareTo(b.getName());
        }
    };
    
    public Quartet(TreeNode tree)
    {
        // Every later step relies on exactly four leaves, so names is filled completely.
        if (TreeNode.Utils.getNumberOfLeaves(tree) != 4)
            throw new RuntimeException("Tree has does not have 4 leaves \n" + tree);
        
        
        List leafNodes = TreeNode.Utils.getLeaves(tree);
        Collections.sort(leafNodes,leafNameorder);
        for (int i=0; i<4; i++)
            names[i] = ((Leaf)leafNodes.get(i)).getName();
        
        // The first SimpleNode in getNodeList order whose first two children are leaves decides
        // the split; the other pair follows, as only four names exist.
        List nodes = TreeNode.Utils.getNodeList(tree);
        for (int i=0; i<nodes.size(); i++)
        {
            TreeNode pair = (TreeNode)nodes.get(i);
            if ((pair instanceof SimpleNode) && (pair.getChild(0) instanceof Leaf) && (pair.getChild(1) instanceof Leaf))
            {
                String nameA = ((Leaf)pair.getChild(0)).getName();
                String nameB = ((Leaf)pair.getChild(1)).getName();
                
                int indexA = -1;
                int indexB = -1;
                for (int j=0; j<4; j++)
                    if (names[j].equals(nameA))
                    {
                        indexA=j;
                        break;
                    }
                for (int j=0; j<4; j++)
                    if (names[j].equals(nameB))
                    {
                        indexB=j;
                        break;
                    }
                // Swapping puts the lower position first, e.g. a pair named c and a in sorted
                // [a,b,c,d] gives 2 and 0, swapped to 0 and 2, which is split 1.
                if (indexA>indexB)
                {
                    int temp = indexA;
                    indexA=indexB;
                    indexB=temp;
                }

                // A pair and its complement share a number: {0,1} or {2,3} is 0, {0,2} or {1,3} is
                // 1, {0,3} or {1,2} is 2.
                if ((indexA==0) && (indexB==1))
                {
                    splitID = 0;
                    return;
                }
                if ((indexA==2) && (indexB==3))
                {
                    splitID = 0;
                    return;
                }
                if ((indexA==0) && (indexB==2))
                {
                    splitID = 1;
                    return;
                }
                if ((indexA==1) && (indexB==3))
                {
                    splitID = 1;
                    return;
                }
                if ((indexA==0) && (indexB==3))
                {
                    splitID = 2;
                    return;
                }
                if ((indexA==1) && (indexB==2))
                {
                    splitID = 2;
                    return;
                }
                // Reached when a child's name is not among the four (index -1) or both children
                // have the same name.
                throw new RuntimeException("Freeek out dude " + indexA + "\t" + indexB + "\n" + nameA + "\t" + nameB + "\n" + Arrays.toString(names));
            }
         }
        // Reached when no node has two leaf children.
        throw new RuntimeException("Freeek out dude");
    }
    
    public boolean equals(Object obj)
    {
        // Weight is ignored here; an argument that is not a Quartet makes the cast throw.
        Quartet q = (Quartet)obj;
        if (q.splitID != this.splitID) return false;
        for (int i=0; i<4; i++)
            if (!q.names[i].equals(names[i])) return false;
        return true;    
    }
    
    public int getWeight()
    {
        return this.weight;
    }
    
    public void setWeight(int weight)
    {
        this.weight = weight;
    }
    
    public int hashCode()
    {
        // Uses the same names and split as equals, so equal quartets hash alike.
        return Arrays.hashCode(names) ^ (getPuzzleBits()*46337);
    }
    
        
    public int getPuzzleBits()
    {
        // One bit per split: split 0 gives 1, split 1 gives 2, split 2 gives 4.
        return (1<<this.splitID);
    }
    
    /**
     * 
     * @return an index value 0 to 2
     */
    public int getSplitID()
    {
        return this.splitID;
    }
    
    public String getName(int i)
    {
        return names[i];
    }
    
    public String toString()
    {
        switch (splitID)
        {
            case (0) : return "(" + names[0] + "," + names[1] + " | " + names[2] + "," + names[3] + ")";
            case (1) : return "(" + names[0] + "," + names[2] + " | " + names[1] + "," + names[3] + ")";
            case (2) : return "(" + names[0] + "," + names[3] + " | " + names[1] + "," + names[2] + ")";
            default: return "Split Has Split!!";
        }
    }
    
    public int compareTo(Object other)
    {
        Quartet q = (Quartet)other;
        // Reversed so heavier quartets sort first; equal weights compare as 0 even for different
        // quartets.
        if (this.weight<q.weight) return 1;
        if (this.weight>q.weight) return -1;
        return 0; //This is a bit crap but temp
    }
    
    public static void main(String[] args)
    {
        TreeData td = new TreeData();
        Leaf[] l = new Leaf[4];
        l[0] = new Leaf(td,"a");
        l[1] = new Leaf(td,"b");
        l[2] = new Leaf(td,"c");
        l[3] = new Leaf(td,"d");
        // One counter per split number, printed as a running tally after each random tree.
        int[] counts = new int[3];
        {
            for (int i=0; i<(10000); i++)
            {
                Quartet q = new Quartet(TreeNode.Utils.createRandomTree(l));
                counts[q.getSplitID()]++;
                System.out.println(q + "\t" + Arrays.toString(counts));
            }
        }
    }
}
