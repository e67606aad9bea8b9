package syvolia.bio;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import pal.misc.NamedParameterized;

/**
 * a population model
 *
 */
public interface PopulationModel extends Serializable
{
    
    /**
     * Indices are 0-based positions in the location array.
     */
    public Location getLocation(int i);

    public int getNumberLocations();
    
    public Location[] getLocations();
    
    public double getMigrationRate(int from, int to);
       
    public void setMigrationRate(int from, int to, double rho);
    
    /**
     * Fills the caller's array with rates. How much is copied is set by that array's size.
     */
    public void getMigrationMatrix(double m[][]);
    
    public abstract static class AbstractPopulationModel implements PopulationModel
    {
        private static final long serialVersionUID = -7439269323045981517L;
        protected Location[] locations;
        protected double[][] migrationMatrix;
        
        protected AbstractPopulationModel()
        {
        }
        
        /**
         * Both arrays are kept by reference, not copied. Changes made through the caller's arrays
         * show up here, and setMigrationRate writes into them.
         */
        public AbstractPopulationModel(Location[] locs, double[][] migrationMatrix)
        {
            this.locations = locs;
            this.migrationMatrix = migrationMatrix;
        }
        
        public Location getLocation(int i)
        {
            return this.locations[i];
        }
        
        public int getNumberLocations()
        {
            return this.locations.length;
        }
        
        public Location[] getLocations()
        {
            return this.locations;
        }
        
        public void getMigrationMatrix(double m[][])
        {
            // The size of m decides what is copied. Each row of m must be no longer than the
            // stored row, or arraycopy throws IndexOutOfBoundsException. The diagonal is copied as
            // stored.
            for (int i=0; i<m.length; i++)
                System.arraycopy(migrationMatrix[i],0,m[i],0,m[i].length);
        }
        
        public double getMigrationRate(int from, int to)
        {
            return this.migrationMatrix[from][to];
        }
        
        public void setMigrationRate(int from, int to, double rho)
        {
            this.migrationMatrix[from][to]=rho;
        }
                
        /**
         * Turns a single number (ie edge count) into a from and to nodes location ids
         * @param n the 0-based number to be turned into a from and to node id 
         * @return the from node id (n/(size-1))
         */
        public int getFromId(int n)
        {
            // Off-diagonal pairs are numbered row by row, with size-1 per row and the diagonal
            // skipped. With 4 locations n runs 0..11, and n=5 gives from = 5/3 = 1. At least two
            // locations are needed, since size-1 is the divisor.
            int size=this.locations.length;
            return n/(size-1);
        }
        
        /**
         * 
         * @param n the 0-based number to be turned into a from and to node id
         * @return the to node id
         */
        public int getToId(int n)
        {
            int size=this.locations.length;
            int y = getFromId(n);
            // Columns at or past the row are shifted up by one so the diagonal is never produced.
            // With 4 locations, n=5 gives x=2, which is >= 1, so to=3; n=3 gives x=0, so to=0.
            int x=n%(size-1);
            if (x>=y) x++;
            return x;
        }               
    }

    /**
     * A basic implementation of the abstract population model
     *
     */
    public final static class SimplePopulationModel extends AbstractPopulationModel
    {
        private static final long serialVersionUID = -31167192107961200L;

        /**
         * Reads what writeOut writes: the number of locations, a line with each location's label
         * and theta, then a row of migration rates per location, all separated by tabs.
         */
        public SimplePopulationModel(LineNumberReader lnr)
        {
            try
            {
                int size = Integer.parseInt(lnr.readLine().trim());
                locations = new Location[size];
                migrationMatrix = new double[size][size];
                for (int i=0; i<size; i++)
                {
                    StringTokenizer st = new StringTokenizer(lnr.readLine(), "\t");
                    String label = st.nextToken(), theta = st.nextToken();
                    // A location without a demographic model is written as null.
                    locations[i] = new Location(label, theta.equals("null") ? null : new DemoModel.Simple(theta));
                }
                for (int i=0; i<size; i++)
                {
                    StringTokenizer st = new StringTokenizer(lnr.readLine(), "\t");
                    for (int j=0; j<size; j++)
                        migrationMatrix[i][j] = Double.parseDouble(st.nextToken());
                }
            }
            catch (IOException e)
            {
                throw new RuntimeException("Could not read the population model at line "+lnr.getLineNumber(), e);
            }
        }

        public SimplePopulationModel(Location[] loc, double[][] migrationRates)
        {
            super(loc,migrationRates);
        }

        /**
         * Writes the model in the form the LineNumberReader constructor reads.
         * @return false if the stream reported an error
         */
        public boolean writeOut(PrintStream ps)
        {
            ps.println(locations.length);
            for (int i=0; i<locations.length; i++)
                ps.println(locations[i].getLocationLabel()+"\t"+locations[i].getDemoModel());
            for (int i=0; i<locations.length; i++)
            {
                StringBuffer row = new StringBuffer();
                for (int j=0; j<locations.length; j++)
                    row.append(j==0 ? "" : "\t").append(migrationMatrix[i][j]);
                ps.println(row);
            }
            return !ps.checkError();
        }
        
        
    }
    
    /**
     * A PopulationModel that can be changed
     *  
     */
    public final static class MutablePopulationModel implements PopulationModel
    {
        //FIXME could use a linked list or something here but
        //prob not an issue as won't be in deep loop
        private java.util.List locations;
        /**
         * Row i holds the rates out of location i as Doubles, one per location, with null on the
         * diagonal. Rows share their indices with the locations list.
         */
        private java.util.List matrix;
        
        
        public MutablePopulationModel()
        {
            locations = new ArrayList();
            matrix = new ArrayList();
        }
        
        public MutablePopulationModel(PopulationModel pm)
        {
            this();

            // Every location is added before any rate is set, because each add grows every row by
            // one column. The 0.0 placeholders are then overwritten for every off-diagonal pair.
            for (int i=0;i<pm.getNumberLocations();i++) add(pm.getLocation(i),0.0);
            
            for (int i=0;i<pm.getNumberLocations();i++)
            for (int j=0;j<pm.getNumberLocations();j++)
            if ((i!=j))
                setMigrationRate(i,j,pm.getMigrationRate(i,j));
        }
        
        /**
         * Add a location to the population model
         * Need to also supply the default migration rate (to and from existing locations)
         * @param l the Location to be added
         * @param rho the default migration rate
         */
        public void add(Location l, double rho)
        {
            // The new location gets index size-1. Each existing row gains a column for it, and the
            // new row holds rho towards each existing location plus null in its own diagonal slot,
            // so every row ends with size entries.
            this.locations.add(l);
            int size = locations.size();
            List list = new ArrayList();
            for (int i= 0; i< size-1; i++)
            {
                list.add(new Double(rho));
                ((List)this.matrix.get(i)).add(new Double(rho));
            }
            list.add(size-1,null);
            this.matrix.add(size-1,list);
        }

        /**
         * Removes a specific location from the model
         * Should this remove all references??
         * @param l the Location to remove
         */
        public void remove(Location l)
        {
            // Removes the first location equal to l. A location not in the model gives index -1,
            // and the first row removal then throws IndexOutOfBoundsException.
            remove(locations.indexOf(l));
        }

        /**
         * remove the 0 based location id
         * @param index the location id
         */
        public void remove(int index)
        {
            int size = this.locations.size();
            // The size is read and the column is dropped from every row before the row itself
            // goes. Removing the row first would make the loop index past the end.
            for (int i=0; i<size; i++)
                ((List)matrix.get(i)).remove(index);
            matrix.remove(index);
            locations.remove(index);
        }
        
        public Location getLocation(int i)
        {
            return (Location)locations.get(i);
        }

        public int getNumberLocations()
        {
            return locations.size();
        }

        public Location[] getLocations()
        {
            return (Location[])locations.toArray(new Location[locations.size()]);
        }

        public void getMigrationMatrix(double[][] m)
        {
            // The null diagonal is skipped, so those cells of m keep whatever the caller put
            // there.
            for (int i=0;i<m.length;i++)
            for (int j=0;j<m[i].length;j++)
                if (i!=j)
                    m[i][j] = getMigrationRate(i,j);
        }

        public double getMigrationRate(int from, int to)
        {
            // With from==to the null diagonal is unboxed and NullPointerException is thrown, so
            // callers must skip the diagonal.
            return ((Double)((List)matrix.get(from)).get(to)).doubleValue();
        }

        public void setMigrationRate(int from, int to, double rho)
        {
            ((List)matrix.get(from)).set(to,new Double(rho));
        }
        
        public SimplePopulationModel createSimpleModel()
        {
            // Builds fresh arrays, so the simple model shares no rate storage with this one. Its
            // diagonal stays 0.0 from array initialisation. The Location objects are shared.
            Location[] locs = (Location[])locations.toArray(new Location[0]);
            double[][] matrix = new double [locs.length][locs.length];
            this.getMigrationMatrix(matrix);
            return new SimplePopulationModel(locs,matrix);
        }
    }
    /**
     * A collection of utility classess for working with PopulationModels
     *
     */
    public final static class Utils
    {   
        public final static double calculatePopulationLogLikelihood(PopulationModel pm, TreeNode root)
        {
            // -Double.MAX_VALUE and Double.MAX_VALUE bound the whole tree. Double.MIN_VALUE would
            // be the smallest positive value, not the lowest.
            return calculatePopulationLogLikelihood(pm,root,TreeNode.Utils.getTimeOrderedNodeList(root),-Double.MAX_VALUE,Double.MAX_VALUE,1.0);
        }

        public final static double calculatePopulationLogLikelihood(Intervals intervals, TreeNode root)
        {
            return calculatePopulationLogLikelihood(intervals, root, TreeNode.Utils.getTimeOrderedNodeList(root)); 
        }

        public final static double calculatePopulationLogLikelihood(PopulationModel pm, TreeNode root, Collection sortedNodeList)
        {
            return calculatePopulationLogLikelihood(pm,root,sortedNodeList,-Double.MAX_VALUE,Double.MAX_VALUE,1.0);
        }

        public final static double calculatePopulationLogLikelihood(Intervals intervals, TreeNode root, Collection sortedNodeList)
        {
            // Interval i covers heights from boundary i-1 (the lowest double for i=0) up to
            // boundary i, under its own model. Each call rescans the whole node list from the
            // tips, so the lineage counts at the lower boundary are rebuilt.
            int intervalNumber = intervals.getNumberIntervals();
            double like = 0;
            double fromHeight = -Double.MAX_VALUE;
            
            for (int i=0; i<intervalNumber; i++)
            {
                PopulationModel pm = intervals.getPopulationModel(i);
                like += calculatePopulationLogLikelihood(pm,root,sortedNodeList,fromHeight,intervals.getIntervalBoundry(i),intervals.getKaye(i));
                fromHeight = intervals.getIntervalBoundry(i);
            }
            return like;
        }
        
        /**
         * Calculates the likelihood of the given tree and population model
         * @param pm the PopulationModel
         * @param root the Tree to get the likelihood of
         * @param sortedNodeList the nodes of the tree ordered by height
         * @return the log likelihood of the tree and population model
         */
        private final static double calculatePopulationLogLikelihood(PopulationModel pm, TreeNode root, Collection sortedNodeList, double minHeight, double maxHeight, double scale)
        {        
            // Nodes are walked in increasing height. Each step adds the log-probability of waiting
            // tau with no event, then the log rate of the event at the node, but only for heights
            // in [minHeight, maxHeight). The counts n are updated for every node so they are right
            // on entering the range.
            Location[] locations = pm.getLocations();
            int numberLocations=locations.length;
            double[][] migrationMatrix = new double[numberLocations][numberLocations];
            pm.getMigrationMatrix(migrationMatrix);
            int n[] = new int[locations.length];
            
            
            //Iterate backwards in time
            Iterator nodeList = sortedNodeList.iterator();
            double like = 0.0;
            double temp = 0.0;
            
            // The first wait inside the range is measured from minHeight, not from the last node
            // below it.
            double lastIntervalHeight = minHeight;
            double thisIntervalHeight = -Double.MAX_VALUE;
            boolean intervalBoundary = false;
            
            while (nodeList.hasNext() && thisIntervalHeight<maxHeight)
            {
                TreeNode node = (TreeNode)nodeList.next();
                thisIntervalHeight = node.getHeight();
                // A node above the range is not counted as an event. Only the wait up to maxHeight
                // is added before returning.
                if (thisIntervalHeight>maxHeight)
                {
                    thisIntervalHeight = maxHeight;
                    intervalBoundary=true;
                }
                double tau = thisIntervalHeight-lastIntervalHeight;
                if (thisIntervalHeight>=minHeight)
                {
                    temp = 0;
                    for (int j=0;j<numberLocations;j++) //actually, could reduce to loop by only checking those with rates
                    {   
                        // A location needs two lineages to coalesce, and a location without a
                        // demographic model adds no coalescence term. The rate is read at the
                        // node's own height, not at the clipped one.
                        if ((n[j]>=2) && (locations[j].getDemoModel()!=null)) //should we check rate of zero?
                        {
                            temp -= 0.5*n[j]*(n[j]-1)*locations[j].getDemoModel().getCoalesentRate(node.getHeight());
                        }
                    }
                
//                  Migration rate
                    for (int j=0; j<numberLocations; j++)
                        for (int k=0; k<numberLocations; k++)
                            if ((k!=j) && (n[j]>0))
                                temp -= (n[j])*migrationMatrix[j][k];
                    // Example: n={3,1}, coalescent rate 2 at location 0, rate 0->1 of 0.1, rate
                    // 1->0 of 0.2 and tau=0.5 give temp = -(3*2/2*2 + 3*0.1 + 1*0.2)*0.5 = -3.25.
                    temp *= tau;
                }
                if (intervalBoundary) return like+temp;

//              works out next movement forward in time through a Tree
                if (TreeNode.Utils.isLeaf(node))
                    n[node.getLocationId()]++;
                else if (node instanceof Migration)
                {
                    // Looking back in time, a migration moves one lineage from its child location
                    // to its parent location. Its log rate counts only inside the range.
                    Migration migrationNode = (Migration)node;
                    if (node.getHeight()>=minHeight && node.getHeight()<maxHeight)
                        temp += Math.log(migrationMatrix[migrationNode.getChildLocationId()][migrationNode.getParentLocationId()]);
                    n[migrationNode.getChildLocationId()]--;
                    n[migrationNode.getParentLocationId()]++;
                }
                else if (node.getNumberChildren()>1)
                {
                    // A coalescence needs a lineage already counted at its location, which holds
                    // when leaves come before their ancestors in the list. Two lineages merge into
                    // one, so the count drops by one.
                    if (n[node.getLocationId()]<=0)
                        throw new RuntimeException("ERROR=--Missing Leaf node!!");
                    //k_i - 1 choose 1 so (k_i -1) for each coalecent event of that location
                    if (node.getHeight()>=minHeight && node.getHeight()<maxHeight)
                    {
                        if (locations[node.getLocationId()].getDemoModel()!=null)
                            temp += Math.log(locations[node.getLocationId()].getDemoModel().getCoalesentRate(node.getHeight()));
                    }
                    n[node.getLocationId()]--;
                }
                
                // Below minHeight temp stays 0 and the last height does not move, so lineages are
                // tracked without adding to the likelihood.
                if (thisIntervalHeight>=minHeight)
                {
                    like += temp;
                    lastIntervalHeight = node.getHeight();
                }
            }
            return like;
        }
        
        /**
         * Exposes the off-diagonal rates as numbered parameters, using the same row-by-row
         * numbering as getFromId and getToId, or in symmetric mode one parameter per pair. Writes
         * go straight into the wrapped model. size is read once, at construction.
         */
        private static class NamedParameterizedMigrations implements NamedParameterized, Serializable
        {
            private static final long serialVersionUID = 269969005810797780L;
//          assume in correct order and 0 based
            private int size;
            private AbstractPopulationModel apm;
            private boolean symetric;
            
            public NamedParameterizedMigrations(AbstractPopulationModel model)
            {
                this.apm=model;
                this.size=apm.getLocations().length;
            }
            
            public NamedParameterizedMigrations(AbstractPopulationModel model, boolean sym)
            {
                this(model);
                this.symetric = sym;
            }
            
            /**
             * In symmetric mode p numbers the pairs y<x row by row; this gives the row-by-row
             * number of the rate from y to x. Otherwise p is that number already.
             */
            private int getIndex(int p)
            {
                if (!symetric)
                    return p;
                int y=0;
                while (p >= size-1-y)
                    p -= size-1-y++;
                return y*(size-1)+y+p;
            }
            
            private int getY(int n)
            {
                return getIndex(n)/(size-1);
            }
            
            private int getX(int n)
            {
                int y = getY(n);
                int x=getIndex(n)%(size-1);
                if (x>=y) x++;
                return x;
            }
            
            public String getParameterName(int p)
            {
                int y,x;      
                y = getY(p);
                x = getX(p);          
                Location[] l = apm.getLocations();
                // The source is printed by its label and the destination through Location's own
                // string form.
                return l[y].getLocationLabel() + "-->" + l[x];
            }

            /**
             * Every rate has default 0 and is bounded to [0, 500].
             */
            public double getDefaultValue(int p)
            {
                return 0.0;
            }

            public double getLowerLimit(int p)
            {
                return 0.0;
            }

            public int getNumParameters()
            {
                if (this.symetric)
                    return size*(size-1)/2;
                else
                    return size*(size-1);
            }

            public double getParameter(int p)
            {
                return apm.getMigrationRate(getY(p),getX(p));
            }

            public double getUpperLimit(int p)
            {
                return 500.0;
            }

            public void setParameter(double d, int p)
            {
                apm.setMigrationRate(getY(p),getX(p),d);
                // In symmetric mode both directions of the pair receive the same value.
                if (symetric)
                    apm.setMigrationRate(getX(p),getY(p),d);
            }
            
            public void setParameterSE(double d, int p) {} // the SE wont be simple to calculate do it later
        }
        
        //FIXME have to fix this for l cases
        public static double logFactoral(int n)
        {
            // Sum of ln i for i from 1 to n, so logFactoral(3) = ln 6 ≈ 1.79. Zero and negative n
            // give 0. The cost grows linearly with n.
            double d = 0;
            for (int i=1; i<n+1; i++)
                d+=(Math.log(i));
            return d;
        }
        
        /**
         * This if the tree has l extra paths through the same node
         * we want n!/n1!.n2!....n_l! which in log space is Sum (for each path)ln(n)!
         * where n_l is the number of edges that are on the l path
         * @param node
         * @param islands
         */
        private static double logCorrection(TreeNode node, int islands)
        {
            // For every edge below node, adds the log of the product of factorials of the
            // migration counts per (from,to) pair on that edge. It then recurses past those
            // migrations to the next node that is not a migration. Location ids must be below
            // islands.
            if (TreeNode.Utils.isLeaf(node))
                return 0.0;
            double cor=0.0;
            for (int i=0; i<node.getNumberChildren();i++)
            {
                cor += getEdgeCorrection(node,i,islands);
                cor += logCorrection(getNextNonMigrate(node,i),islands);
            }
            return cor;
        }
        
        private static double logCorrection2(TreeNode root, int islands)
        {
            Collection nodeSet = TreeNode.Utils.getTimeOrderedNodeList(root);
            Iterator iterator = nodeSet.iterator();
            double cor = 0.0;
            while (iterator.hasNext())
            {
                TreeNode node = (TreeNode)iterator.next();
                int[][] counts = new int[islands][islands];
                // From each node in the list, follows a chain of migration nodes downward through
                // child 0 and counts the moves per (child, parent) location. A node that is not a
                // migration adds ln 0! = 0.
                while (node instanceof Migration)
                {
                    Migration m = (Migration)node;
                    counts[m.getChildLocationId()][m.getParentLocationId()]++;
                    node = m.getChild(0);
                }
                for (int i=0; i<counts.length; i++)
                    for (int j=0; j<counts[0].length; j++)
                    {
                        cor += logFactoral(counts[i][j]);
                    }
            }
            return cor;
        }
        
        private static double getEdgeCorrection(TreeNode node, int childIndex, int islands)
        {
            TreeNode nextNode = node.getChild(childIndex);
            int[][] counts = new int[islands][islands];
            // Example: an edge with two 0->1 moves and one 1->0 move gives ln 2! + ln 1! = ln 2.
            while (nextNode instanceof Migration)
            {
                Migration m = (Migration)nextNode;
                counts[m.getChildLocationId()][m.getParentLocationId()]++;
                nextNode = m.getChild(0);
            }
            double cor=0;
            for (int i=0; i<counts.length; i++)
                for (int j=0; j<counts[0].length; j++)
                    cor += logFactoral(counts[i][j]);
            return cor;
        }
        
        /**
         * Returns the first node below the given child that is not a migration, which may be the
         * child itself.
         */
        private static TreeNode getNextNonMigrate(TreeNode node, int childIndex)
        {
            TreeNode nextNode = node.getChild(childIndex);
            while (nextNode instanceof Migration)
                nextNode = nextNode.getChild(0);    //here we assume reverse time so the path is always
            return nextNode;                        //down the daugther[0];
        }
        
        /**
         * The wrapper keeps the model, so setParameter writes into it.
         */
        public final static NamedParameterizedMigrations createNamedParameterizedWrapper(AbstractPopulationModel apm)
        {
            return new NamedParameterizedMigrations(apm);
        }
        
        public final static NamedParameterizedMigrations createNamedParameterizedWrapper(AbstractPopulationModel apm, boolean sym)
        {
            return new NamedParameterizedMigrations(apm,sym);
        }
    }
}
