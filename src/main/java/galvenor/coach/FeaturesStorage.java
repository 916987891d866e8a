/*
 * Accumulates per-player statistics for the 11 modeled players: pass counts, kick-direction counts
 * and, through one BallAttractionModel each, ball and player position pairs. FeatureCollector adds
 * to the raw counts each cycle, and calcPassPerc and calcKickDPerc must run afterwards to turn
 * them into per-row shares.
 */
package galvenor.coach;

import java.io.Serializable;
import java.util.ArrayList;

import galvenor.ServerParams;
import galvenor.VecPosition;

public class FeaturesStorage implements Serializable {
	ServerParams SP;

	/**
	 * Rows are passer numbers 0-10 and columns are receiver numbers 0-21, so passes to rival
	 * numbers 11-21 are stored but left out of calcPassPerc.
	 */
	public int[][] passMatrix=new int[11][22];
	public double[][] passPerc=new double[11][11];

	//Indexed by player number and kick target code
	public int[][] kickDirCount=new int[11][17];
	public int[] totalKickCount=new int[11];
	public double[][] kickDPerc=new double[11][17];

	public BallAttractionModel[] formation=new BallAttractionModel[11];

	public ArrayList<ArrayList<VecPosition>> ballPositions = new ArrayList<ArrayList<VecPosition>>();

	public FeaturesStorage(){
		initializeFormation();
	}

	public void countPass(int passerNum, int receiverNum) {
		passMatrix[passerNum][receiverNum]++;
	}
	public void countKickDir(int playerNum, int direction) {
		kickDirCount[playerNum][direction]++;
	}

	private void initializeFormation() {
		for(int i=0; i<11; i++) {
			formation[i] = new BallAttractionModel();
			ballPositions.add(new ArrayList<VecPosition>());
		}
	}

	public void writeFormation(int player, VecPosition ball, VecPosition form) {
		formation[player].addData(ball, form);
	}

	public void calcPassPerc() {
		int accum[]=new int[11];

		for(int i=0; i<=10; i++) {
			for(int j=0; j<=10; j++){
				accum[i]+=passMatrix[i][j];
			}
		}
		for(int i=0; i<=10; i++) {
			for(int j=0; j<=10; j++){
				// A passer with no counted passes divides by 10000 instead of 0, so its row is all
				// zeros rather than NaN; 3 of 12 passes gives 0.25.
				passPerc[i][j]=(double)passMatrix[i][j]/((accum[i]!=0)?accum[i]:10000);
			}
		}
	}
	public void calcKickDPerc() {
		for(int i=0; i<=10; i++) {
			for(int j=0; j<kickDPerc[0].length; j++){
				kickDPerc[i][j]=(double)kickDirCount[i][j]/((totalKickCount[i]!=0)?totalKickCount[i]:10000);
			}
		}
	}
}
