/*
 * Describes a population by its theta as a function of time and the coalescent rate it implies;
 * Simple keeps one constant theta and returns 1/theta as the rate.
 */
package syvolia.bio;

import java.io.Serializable;

public  interface DemoModel extends Serializable {
	
	public double getTheta(double time);
	public double getCoalesentRate(double time);
	public void setTheta(double theta);
	
	
	public class Simple implements DemoModel{
		public static final long serialVersionUID= 5039664556633957623l;
	
		private double theta = 0;
		public Simple(){
		
		}
		public Simple(String popSize) {
			this(Double.parseDouble(popSize));
		}
		public Simple(double populationSize) {
			theta = populationSize;
		}
		
		/**
		 * The second argument is ignored.
		 */
		public Simple(double populationSize, double deprecated) {
			this(populationSize);
		}

		public double getTheta(double time) {
			return theta;
		}
		
		public void setTheta(double pop){
			theta=pop;
		}

		/**
		 * With the default theta of 0 this yields positive infinity.
		 */
		public double getCoalesentRate(double time) {
			return 1./theta;
		}
		public String toString(){
			return ""+theta;
		}
	}
}
