/*
 * Generates random genealogies by simulating coalescent processes backwards in time, and evolves
 * sequences down a finished tree. Each tree builder keeps a pool of active lineages and draws
 * exponential waiting times with Util.random. At each event it either merges two randomly chosen
 * lineages into a SimpleNode at the accumulated height or, in the migration versions, wraps one
 * lineage in a Migration node at another location; the last surviving lineage is returned as the
 * root. The serial versions add each sample's leaves at its sample time and break out of the event
 * loop when a drawn event would pass the next sample time. The interval versions read population
 * and substitution models from an Intervals object and switch models as time crosses each
 * boundary. simulateSequencesIntervalModel pushes a root sequence from parent to child through
 * simulateSequenceNodes, simulateEdge and selectStates, then stores one-hot probability matrices
 * on the leaves.
 */
package syvolia.bio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import pal.substmodel.SubstitutionModel;
import syvolia.util.Util;

/**
 * A collection of class and instance methods for generating trees under theoretical processes.
 */
public final class Simulator
{

    /**
     * Use simple pair-wise coalesent.
     * 
     * @param theta    the population size
     * @param leaves   the number of leaves.
     * @return the TreeNode that is the MRCA (the rot of the tree)
     */
    public static final TreeNode simulateCoalesentTree(double theta, int leaves)
    {
        // Delegates with a fresh TreeData, so leaf names come from that TreeData's getName.
        return simulateCoalesentTree(theta, leaves, new TreeData());
    }


    /**
     * A convience method to generate a tree from the coalesent.
     *
     * @param theta   the population size
     * @param leaves  the number of leaves to generate.
     * @param td      the TreeData structure to be associated with the tree.
     * @return the MRCA (root) of the tree.
     */
    public static final TreeNode simulateCoalesentTree(double theta, int leaves, TreeData td)
    {
        // Holds the active lineages: every merge removes two and appends one, so the loop runs
        // leaves-1 times and the lone survivor is the root.
        LinkedList list = new LinkedList();
        for ( int i = 0; i < leaves; i++ )
        {
            Leaf leaf = new Leaf(td);
            leaf.setName(td.getName(i));
            list.add(leaf);
        }
        double t=0.0;
        while ( list.size() > 1 )
        {
            // The two lineages are chosen uniformly without replacement; the second is drawn from
            // the list already shortened by one.
            int index = Util.random.nextInt(list.size());
            TreeNode a = (TreeNode) list.get(index);
            list.remove(index);

            index = Util.random.nextInt(list.size());
            TreeNode b = (TreeNode) list.get(index);
            list.remove(index);
            // Adding back the two removed lineages recovers the count before the merge. Example:
            // with 4 lineages nCr is 6, so the wait is a unit exponential (minus log of a uniform
            // draw) scaled by theta/6.
            int n = list.size()+2;
            double nCr=n*(n-1)*.5;
            double delta = -Math.log(Util.random.nextDouble())*theta/nCr;
            // Heights accumulate from 0 at the leaves, so each new parent sits above both of its
            // children.
            t+=delta;
            TreeNode node = new SimpleNode(td);
            node.setHeight(t);
            node.addChild(a);
            node.addChild(b);
            list.add(node);
        }
        // With zero leaves the list is empty and LinkedList.getFirst throws
        // NoSuchElementException.
        return (TreeNode) list.getFirst();
    }

    /**
     * Simulator a serial coalesent.
     *
     * @param theta        The popualation size,
     * @param leaves       The number of leaves for each epoch
     * @param sampleTimes  The time of each sample/epoch
     * @return TreeNode  the root of the tree
     */
    public static final TreeNode simulateSerialCoalesent(double theta,int [] leaves,double [] sampleTimes)
    {
        TreeData tree = new TreeData();
        LinkedList list = new LinkedList();

        // Lineages left over from one epoch stay in list and join the next epoch's leaves;
        // sampleTimes needs an entry for every epoch in leaves.
        for ( int i = 0 ; i <leaves.length; i++)
        {
            for (int j=0; j<leaves[i]; j++)
            {
                Leaf leaf = new Leaf(tree);
                // Leaves are named epoch index, underscore, index within the epoch.
                leaf.setName(i+"_"+j);
                leaf.setTime(sampleTimes[i]);
                leaf.setHeight(sampleTimes[i]);
                list.add(leaf);
            }
            // Time restarts at each sample time, so any wait drawn but unused in the previous
            // epoch is dropped.
            double t=sampleTimes[i];
            while( list.size()>1 )
            {
                // Here n is the count before removal. Example: 3 lineages give nCr 3 and a mean
                // wait of theta/3.
                int n = list.size();
                double nCr=n*(n-1)*.5;
                double delta = -Math.log(Util.random.nextDouble())*theta/nCr;

                // A drawn event that would land after the next sample time is discarded, and
                // control passes to the next epoch, which adds its leaves and draws again from
                // that sample time. Example: sampleTimes {0, 2}, t 1.5 and delta 0.8 give 2.3 > 2,
                // so the loop breaks. In the last epoch no break happens, and merging continues
                // until one lineage remains.
                if ( (i < leaves.length-1) &&
                     (delta+t>sampleTimes[i+1]) )
                    break;

                int index = Util.random.nextInt(list.size());
                TreeNode a = (TreeNode) list.get(index);
                list.remove(index);

                index = Util.random.nextInt(list.size());
                TreeNode b = (TreeNode) list.get(index);
                list.remove(index);
                t=t+delta;

                TreeNode node = new SimpleNode(tree);
                node.setHeight(t);
                node.addChild(a);
                node.addChild(b);
                list.add(node);
            }
        }
        return (TreeNode)list.getFirst();
    }


     /**
     * Simulate a serial migrating coalesent. The sampleSizes matrix contains 
     * the number of individuals for each location and each sample time.
     *
     */
    public static final TreeNode simulateSerialMigrationCoalesent
    (PopulationModel population, int [][] sampleSizes, double[] sampleTimes)
    {
        // Wraps the single population model in an Intervals built with null and 1, then defers to
        // the Intervals overload.
        Intervals intervals = new Intervals(population,null, 1);
        return simulateSerialMigrationCoalesent(intervals, sampleSizes, sampleTimes);
    }

    /**
     * Simulate sequences on a given tree when there is a interval model.
     *
     * @param tree
     * @param length of sequence
     */
    public static final void simulateSequencesIntervalModel
    (Intervals intervals, TreeNode tree, int length)
    {
        // The root sequence is drawn from the equilibrium frequencies of the last interval's
        // model. Heights grow toward the root, and getIntervalBoundry(i) is used as the top of
        // interval i, so the last interval holds the oldest times.
        SubstitutionModel sm = intervals.getSubstitutionModel(intervals.getNumberIntervals()-1);
        double [] eq = sm.getEquilibriumFrequencies();
        int numberStates = eq.length;

        int [] rootSequence = new int[length];
        for ( int  i = 0; i < rootSequence.length; i++)
            rootSequence[i]=selectState(eq);
        // Maps each leaf reached by the recursion to its simulated int sequence.
        HashMap data = new HashMap();
        simulateSequenceNodes(intervals, tree, rootSequence, numberStates, data);



        Iterator iterator = data.keySet().iterator();
        while(iterator.hasNext())
        {
            Leaf leaf = (Leaf)iterator.next();
            int [] s = (int[]) data.get(leaf);
            // Each column is one-hot: Java zero-fills the array, and only the row of the simulated
            // state gets 1.0. Example: state 2 at site 0 sets prob[2][0] to 1.0 and leaves the
            // rest of column 0 at zero.
            double [][] prob = new double[numberStates][s.length];
            for ( int i = 0; i < s.length; i++)
                prob[s[i]][i]=1.0;
            leaf.setSequenceProbabilities(prob);
        }
    }

    /**
     * intermediary recursive method.
     */
    private static void simulateSequenceNodes
    (Intervals intervals, TreeNode node, int [] sequence, int states, HashMap al)
    {
        // Depth-first: a leaf keeps the sequence it inherits. Each internal node passes its own
        // sequence separately to every child, so sibling edges evolve independently from the same
        // parent state.
        if ( TreeNode.Utils.isLeaf(node) )
        {
            al.put(node, sequence);
            return;
        }
        for ( int i =0; i < node.getNumberChildren(); i++ )
        {
            // The parent height is the start and the child height the end, so the start is
            // normally above the end and the edge length is start minus end.
            int [] newSequence = simulateEdge(intervals,node.getHeight(),
                                 node.getChild(i).getHeight(), sequence);
            simulateSequenceNodes(intervals, node.getChild(i), newSequence, states, al);
        }
    }

    /**
     * Simulate a single edge where there is a number of substitution models depending upon the
     * particular intervals.
     *
     * @param sequence
     * @return int[]  the sequence for the child given a parent sequence, start, end, and Intervals.
     */
    private static int [] simulateEdge(Intervals intervals, double start, double end, int [] sequence)
    {
        // The number of states is taken from interval 0's data type, and every interval's model
        // fills a matrix of this size.
        int states = intervals.getSubstitutionModel(0).getDataType().getNumStates();
        double [][] transions = new double[states][states];
        SubstitutionModel sm=null;
        double kaye=0;
        // Fast paths: if even the lower end lies above the last interval's floor, the whole edge
        // is in the last interval; if the upper end lies below the first boundary, the whole edge
        // is in interval 0.
        if ( end > intervals.getIntervalBoundry(intervals.getNumberIntervals()-2))
        {
            sm = intervals.getSubstitutionModel(intervals.getNumberIntervals()-1);
            kaye=intervals.getKaye(intervals.getNumberIntervals()-1);
        }
        else if ( start < intervals.getIntervalBoundry(0) )
        {
            sm = intervals.getSubstitutionModel(0);
            kaye=intervals.getKaye(0);
        }

        if ( sm != null )  //within interval
        {
            // The branch length is scaled by the interval's kaye value before the model turns it
            // into transition probabilities.
            double distance = (start-end)*kaye;
            sm.getTransitionProbabilities(distance, 0, transions);
            return selectStates(sequence, transions);
        }

        // Otherwise the edge is walked from the top interval downward, with one substitution step
        // per overlapped interval. Each step starts from the sequence the previous step produced.
        double from = start;
        int [] lastSequence = sequence;
        for ( int i = intervals.getNumberIntervals()-1; i>= 0; i--)
        {
            if ( i>0 )  //hard way
            {
                // An interval whose floor and ceiling both lie above the edge's top is skipped and
                // reported on standard output.
                if ( start < intervals.getIntervalBoundry(i-1) &&
                     start < intervals.getIntervalBoundry(i) )
                {
                    System.out.println("Cont..:"+start+"\tb:"+intervals.getIntervalBoundry(i));
                    continue;
                }
            }

                sm = intervals.getSubstitutionModel(i);
                double finish = end;
            // A segment ends at this interval's floor or at the edge's end, whichever is higher;
            // interval 0 has no floor and runs to the end. Example: boundaries 1 and 2, three
            // intervals and an edge from 2.5 to 0.5 give segments 2.5 to 2 in interval 2, 2 to 1
            // in interval 1, and 1 to 0.5 in interval 0.
            if ( i>0 ) //above floor
                finish = Math.max(end, intervals.getIntervalBoundry(i-1));
            double distance = (from-finish)*intervals.getKaye(i);
            sm.getTransitionProbabilities(distance, 0, transions);
            lastSequence = selectStates(lastSequence,transions);
            // Each simulated segment is also printed to standard output.
            System.out.print("Start:"+start+"\tend:"+end+"\tfrom:"+from+"\tinterval:"+i);
            if(i>0)
                System.out.println("\tb:"+intervals.getIntervalBoundry(i-1));
            from = finish;
            // Stops once a segment reaches the edge's end, so lower intervals are never visited.
            if(from <= end)
            {
                System.out.println("Finish:"+from+"\t"+end);  //can abort but for debuging
                break;
            }
        }
        return lastSequence;
    }

    private static int selectState(double [] p)
    {
        // Inverse cumulative sampling with Math.random returns the first index whose running sum
        // exceeds r. Example: p {0.2, 0.5, 0.3} and r 0.6 give running sums 0.2 and 0.7, so the
        // result is 1. If rounding leaves the total below r, the last state is returned.
        double r = Math.random();
        double v = 0.0;
        for ( int i = 0; i < p.length; i++)
        {
            v = v+ p[i];
            if ( r< v ) return i;
        }
        return p.length-1;
    }

    private static int[] selectStates(int [] sequence, double [][] transitions)
    {
        // Each site moves independently by drawing from the row of its current state, so
        // transitions[a][b] is read as the probability of going from a to b.
        int [] newSequence = new int[sequence.length];
        for ( int i = 0; i< sequence.length; i++)
            newSequence[i]=selectState(transitions[sequence[i]]);
        return newSequence;
    }

    /**
     * Structured coalescent with lineages kept in one list per location. At each step an
     * exponential clock is drawn for every migration pair and for coalescence in each location
     * holding two or more lineages, and only the smallest fires.
     */
    public static final TreeNode simulateSerialMigrationCoalesent(Intervals intervals,int [][] sampleSizes,double[] sampleTimes)
    {
        int currentInterval = 0;
        TreeData tree = new TreeData();
        tree.setInterval(intervals);
        PopulationModel population = intervals.getPopulationModel(currentInterval);
        Location[] locations = population.getLocations();
        int locationNumber = locations.length;

        // Filled by the interval-0 population model and refilled in place whenever a boundary is
        // crossed.
        double [][] rhos = new double[locationNumber][locationNumber];
        population.getMigrationMatrix(rhos);


        LinkedList [] nodes = new LinkedList[locationNumber];
        for (int i =0; i<nodes.length; i++)
            nodes[i]= new LinkedList();
        for ( int sampleIndex = 0; sampleIndex < sampleTimes.length; sampleIndex++)
        {
            for ( int locs =0; locs<locations.length; locs++)
                for ( int i = 0; i < sampleSizes[locs][sampleIndex];i++)
            {
                Leaf leaf = new Leaf(tree);
                leaf.setLocationId(locs);
                leaf.setHeight(sampleTimes[sampleIndex]);
                leaf.setTime(sampleTimes[sampleIndex]);
                leaf.setName(locations[locs].getLocationLabel()+"_"+sampleIndex+"_"+i);
                nodes[locs].add(leaf);
            }

            // t restarts at each sample time, and lineages from earlier samples stay in their
            // location lists.
            double t=sampleTimes[sampleIndex];

            int totalCount = 0;
            for (int i =0; i<nodes.length; i++)
                totalCount+= nodes[i].size();
            while(totalCount>=2)
            {
                double rhoDelta=Double.POSITIVE_INFINITY;
                int migrationPopIndex=-1;
                int migrationDesIndex=-1;
                for ( int i = 0; i<locationNumber; i++)
                    if (nodes[i].size()!=0)
                for ( int j =0; j<locationNumber; j++)
                {
                    // The migration rate from i to j is the number of lineages at i times
                    // rhos[i][j]. A clock is also drawn for i equal to j but never kept. A zero
                    // rate gives an infinite wait, which never beats the starting infinity.
                    double thisDelta = -Math.log(Util.random.nextDouble())/(nodes[i].size()*rhos[i][j]);
                    if ( (i != j )  && thisDelta < rhoDelta )
                    {
                        migrationPopIndex=i;
                        migrationDesIndex=j;
                        rhoDelta = thisDelta;
                    }
                }

               //TBD  Not efficent move outside loop
               double coalesntDelta=Double.POSITIVE_INFINITY;
               int coalsentIndex = -1;
               for ( int i = 0; i<locationNumber; i++)
               {
                   if (nodes[i].size()<2)
                        continue;
                   int n = nodes[i].size();
                   double nCr=n*(n-1)*.5;
                   // The rate is the location's getCoalesentRate(0) times the pair count. Example:
                   // 5 lineages give nCr 10, and a rate of 0.5 gives a mean wait of 0.2.
                   double thisDelta = -Math.log(Util.random.nextDouble())/
                         (locations[i].getDemoModel().getCoalesentRate(0)*nCr);
                   if ( thisDelta < coalesntDelta )
                   {
                       coalsentIndex = i;
                       coalesntDelta = thisDelta;
                   }
               }

               // The losing clock's draw is discarded and redrawn on the next pass. If the
               // earliest event lies past the next sample time, the loop exits so that sample's
               // leaves join before any further events.
               double delta = Math.min(coalesntDelta,rhoDelta);
               if ( (sampleIndex+1 < sampleTimes.length) &&
                    (t+delta>sampleTimes[sampleIndex+1]) )
                    break;

               // Crossing an interval boundary discards the drawn event and moves t up to the
               // boundary (a sample time may already lie past it); the population model and
               // migration rates are swapped. rhos and nodes keep their interval-0 size, so each
               // later model must have the same number of locations.
               if ( t+delta > intervals.getIntervalBoundry(currentInterval))
               {
                   t = Math.max(t, intervals.getIntervalBoundry(currentInterval));
                   ++currentInterval;
                   population = intervals.getPopulationModel(currentInterval);
                   locations = population.getLocations();
                   population.getMigrationMatrix(rhos);
               }

               else if (  coalesntDelta  < rhoDelta )  {

                    //Coelese
                    LinkedList list = nodes[coalsentIndex];
                    // Merges two random lineages within the winning location, and the new node
                    // records that location.
                    int index = Util.random.nextInt(list.size());
                    TreeNode a = (TreeNode) list.get(index);
                    list.remove(index);

                    index = Util.random.nextInt(list.size());
                    TreeNode b = (TreeNode) list.get(index);
                    list.remove(index);
                    t=t+coalesntDelta;

                    TreeNode node = new SimpleNode(tree);
                    node.setLocationId(coalsentIndex);
                    node.setHeight(t);
                    node.addChild(a);
                    node.addChild(b);
                    list.add(node);

               } else {
                   // One random lineage from the source is wrapped in a Migration node at time t.
                   // That node then counts as a single lineage in the destination list.
                   LinkedList list = nodes[migrationPopIndex];
                   t = t+rhoDelta;
                   int index = Util.random.nextInt(list.size());
                   TreeNode a = (TreeNode) list.get(index);
                   list.remove(index);

                   Migration migration = new Migration(migrationDesIndex,migrationPopIndex,a,t,tree);
                   nodes[migrationDesIndex].add(migration);
               }
               // The loop ends once at most one lineage remains, unless the sample-time break
               // exits earlier.
               totalCount = 0;
               for (int i =0; i<nodes.length; i++)
                    totalCount+= nodes[i].size();
            }
        }


        // With one lineage left, the head of the first non-empty list is the root; with no samples
        // at all, null is returned.
        for (int i =0; i<nodes.length; i++)
            if ( nodes[i].size()!=0 )
            {
                return (TreeNode) nodes[i].get(0);
            }

        return null;
    }

    
    /**
     * Unlike the version above, this one keeps moving time across boundaries with fewer than two
     * lineages and skips near-zero migration rates. It returns null when lineages sit in a
     * location without a demographic model, or when no event can happen after the last sample.
     */
    public static final TreeNode simulateSerialMigrationCoalesent2(Intervals intervals,int [][] sampleSizes,double[] sampleTimes)
    {
        int currentInterval = 0; //keep track of what interval we are in
        TreeData tree = new TreeData();
        tree.setInterval(intervals);

        //population model of the current interval
        PopulationModel population = intervals.getPopulationModel(currentInterval);
        Location[] locations = population.getLocations();
        int locationNumber = locations.length;

        //migration rates matrix
        double [][] rhos = new double[locationNumber][locationNumber];
        population.getMigrationMatrix(rhos);

        List [] nodes = new ArrayList[locationNumber];
        for (int i =0; i<nodes.length; i++)
            nodes[i]= new ArrayList();
        for ( int sampleIndex = 0; sampleIndex < sampleTimes.length; sampleIndex++)
        {
            //add samples to appropriate nodes
            for ( int locs =0; locs<locations.length; locs++)
                for ( int i = 0; i < sampleSizes[locs][sampleIndex];i++)
                {
                    Leaf leaf = new Leaf(tree);
                    leaf.setLocationId(locs);
                    leaf.setHeight(sampleTimes[sampleIndex]);
                    leaf.setTime(sampleTimes[sampleIndex]);
                    leaf.setName(locations[locs].getLocationLabel()+"_"+sampleIndex+"_"+i);
                    nodes[locs].add(leaf);
                }

            double t=sampleTimes[sampleIndex];
            int totalCount = 0; //keep track of the number of nodes in the population
            for (int i =0; i<nodes.length; i++)
                totalCount+= nodes[i].size();
            
            // Before the last sample, the loop runs even with zero or one lineage, so t can be
            // carried across boundaries toward the next sample time; the exit then comes from the
            // break below.
            while(totalCount>=2 || sampleIndex != sampleTimes.length-1)
            {
                // locationNumber follows the current interval, but nodes and rhos keep their
                // interval-0 size, so a later model must not have more locations.
                locationNumber = locations.length;

                double rhoDelta=Double.POSITIVE_INFINITY;
                int migrationPopIndex=-1;
                int migrationDesIndex=-1;
                for ( int i = 0; i<locationNumber; i++) {
                    if (nodes[i].size()!=0) {
                    for ( int j =0; j<locationNumber; j++)
                    {
                        double thisDelta = Double.POSITIVE_INFINITY;
                        // Self pairs and rates at or below 1e-20 keep an infinite wait and are
                        // never chosen.
                        if ((i != j) && (rhos[i][j] > 1e-20))
                            thisDelta = -Math.log(Util.random.nextDouble())/(nodes[i].size()*rhos[i][j]);
                        if (thisDelta < rhoDelta)
                        {
                            migrationPopIndex=i;
                            migrationDesIndex=j;
                            rhoDelta = thisDelta;
                        }


                    }
                    }
                }

               //TBD  Not efficent move outside loop
                double coalesntDelta=Double.POSITIVE_INFINITY;
                int coalsentIndex = -1;
                for ( int i = 0; i<locationNumber; i++)
                {
                    if (nodes[i].size()<2)
                        continue;
                    int n = nodes[i].size();
                    // n*(n-1) is always even, so the integer division is exact.
                    double nCr=n*(n-1)/2;
                    // A location without a demographic model keeps a wait of 0.0, so two or more
                    // lineages there beat every other clock and merge at the current t.
                    double thisDelta = 0.0;
                    if (locations[i].getDemoModel() != null)
                        thisDelta = -Math.log(Util.random.nextDouble())/ (
                                locations[i].getDemoModel().getCoalesentRate(0)*nCr);//TBD
                    if ( thisDelta < coalesntDelta )
                    {
                        coalsentIndex = i;
                        coalesntDelta = thisDelta;
                    }
               }

               double delta = Math.min(coalesntDelta,rhoDelta);
               // Both clocks are infinite when no migration or coalescence can happen in this
               // interval. Time then moves on to the next sample or interval boundary below; only
               // past the last sample time in the last interval is null returned instead of
               // looping forever.
               if (delta > 1e100 && sampleIndex == sampleTimes.length-1 &&
                   currentInterval == intervals.getNumberIntervals()-1) {
                   return null;
               }
                
                //if this isn't the last sample and the event is beyond the next sample time within this interval
               if ( (sampleIndex+1 < sampleTimes.length) &&
                    (t+delta>sampleTimes[sampleIndex+1]) &&
                    !(sampleTimes[sampleIndex+1]>=intervals.getIntervalBoundry(currentInterval)))
                    break;

               //this event is off of this interval
               if ( t+delta >= intervals.getIntervalBoundry(currentInterval))
               {
                   // t is set straight to the boundary, and the >= test means an event landing
                   // exactly on the boundary also triggers the switch.
                   t = intervals.getIntervalBoundry(currentInterval);
                   ++currentInterval;
                   locations = intervals.getPopulationModel(currentInterval).getLocations();
                   // The new location array must cover every lineage list index. A null
                   // demographic model at an occupied location aborts the whole simulation with
                   // null.
                   if (!mapLocationValid(locations,nodes))
                   {
                       return null;
                   }
                   population = intervals.getPopulationModel(currentInterval);
                   population.getMigrationMatrix(rhos);
               }

               else if (  coalesntDelta  < rhoDelta )
               {

                    //Coalesce
                    List list = nodes[coalsentIndex];
                    int index = Util.random.nextInt(list.size());
                    TreeNode a = (TreeNode) list.get(index);
                    list.remove(index);

                    index = Util.random.nextInt(list.size());
                    TreeNode b = (TreeNode) list.get(index);
                    list.remove(index);
                    t=t+coalesntDelta;

                    TreeNode node = new SimpleNode(tree);
                    node.setLocationId(coalsentIndex);
                    node.setHeight(t);
                    node.addChild(a);
                    node.addChild(b);
                    list.add(node);

               }
               else
               {
                   //Mover
                   List list = nodes[migrationPopIndex];
                   // The migration time advances t; list is the source, and the Migration node
                   // joins the destination list.
                   t = t+rhoDelta;
                   int index = Util.random.nextInt(list.size());
                   TreeNode a = (TreeNode) list.get(index);
                   list.remove(index);

                   Migration migration = new Migration(migrationDesIndex,migrationPopIndex,a,t,tree);
                   nodes[migrationDesIndex].add(migration);
               }

               //recount the nodes
               totalCount = 0;
               for (int i =0; i<nodes.length; i++)
                    totalCount+= nodes[i].size();
            }
        }


        // The root is selected the same way as in the first migration version.
        for (int i =0; i<nodes.length; i++)
        if ( nodes[i].size()!=0 )
        {
            return (TreeNode) nodes[i].get(0);
        }
        return null;
    }



    private static final boolean mapLocationValid(Location [] newLocs,List[] lineage)
    {
        // Only occupied locations are checked, so empty ones may lack a demographic model.
        for (int i =0; i<lineage.length; i++)
        {
            if(lineage[i].size()>0 )
            {
                if ( newLocs[i].getDemoModel() == null )
                {
                    return false;
                }
            }
        }
        return true;
    }

}
