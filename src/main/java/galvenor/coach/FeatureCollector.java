package galvenor.coach;

import java.util.ArrayList;
import java.util.LinkedList;

import galvenor.ServerParams;
import galvenor.Utils;
import galvenor.VecPosition;
import galvenor.WorldState;

/**
 * Turns per-cycle world states into pass, kick-direction and formation counts for the modeled
 * team, always in side-0 coordinates. Counts go into every FeaturesStorage in the list passed to
 * processCycle.
 */
public class FeatureCollector {
	static final boolean debug = false;

	WorldState ws;
	ServerParams SP;
	FormFix f;

	private int lastPossessorID = -1;
	private int beforeLastPossessorID;
	private int prevNumPlayersByBall;
	private int BOwner;
	private int prevCycleBOwner;
	private int secPrevCycleBOwner;
	private boolean baseRunning = false;
	private boolean patternRunning = false;
	private VecPosition prevBallVel;
	private VecPosition prevBallPos;
	private VecPosition currBallVel;
	private VecPosition currBallPos;
	private VecPosition prevBOwnerVel;
	private VecPosition prevBOwnerPos;
	private VecPosition currBOwnerVel;
	private VecPosition currBOwnerPos;
	private VecPosition secPrevBOwnerVel;
	private VecPosition secPrevBOwnerPos;
	private int possessionCycles;
	/**
	 * Static, so every instance shares the side set by the most recent constructor.
	 */
	private static int sideBeingModeled;
	private static int sideBeingControlled;

	private LinkedList<FeaturesStorage> currFeatStorList;
	/**
	 * Maps a modeled-team number (0-10 ours, 11-21 rivals) to a world-state player ID.
	 */
	private int playerIDsByNum[] = new int[22];
	//The reverse of the above
	private int playerNumsByID[] = new int[22];

	private FeaturesStorage features;

	/**
	 * Any side other than 0 or 1 ends the process instead of throwing.
	 */
	public FeatureCollector(int sideBeingModeled, ServerParams params) {
		//sideBeingModeled must be 0 or 1
		if(sideBeingModeled == 0 || sideBeingModeled == 1) {
			this.sideBeingModeled = sideBeingModeled;
		} else {
			System.err.println("sideBeingModeled error: not 0 or 1");
			System.exit(1);
		}

		sideBeingControlled = (this.sideBeingModeled==0)?1:0;

		setPlayerIDsByNum();

		SP = params;
		// Positions and velocities are mirrored when side 1 is modeled, so all stored data shares
		// one axis.
		f = new FormFix(this.sideBeingModeled);
	}

	private void debugln(String line) {
		if(debug)
			System.out.println(line);
	}

	/**
	 * The list is kept and updated in place, so its storages gain counts from this cycle. Play
	 * modes other than 3, 14 and 15 are ignored and leave the tracking state unchanged.
	 */
	public void processCycle(WorldState ws, LinkedList<FeaturesStorage> currFeatStorList) {
		this.currFeatStorList = currFeatStorList;

		this.ws = ws;

		if(this.ws.getPlayMode() == 3) {
			//Past patterns analysis run by ball possession instances
			playOnPByP();

			recordFormation();
		} else if (this.ws.getPlayMode() == 14) {
			processGoal(0);
		} else if (this.ws.getPlayMode() == 15) {
			processGoal(1);
		}
	}

	//Determines this.playerIDsByNum
	//Note that the sideBeingModeled's team will be on the field
	//by number 0-10, and the rivals will be from 11-21.
	//ID's generally correspond to your numbering, but rival analysis
	//requires Nums to disambiguate, as the ID's of the rival team
	//correspond to OUR numbering
	private void setPlayerIDsByNum() {
		if(sideBeingModeled == 0) {		//Modeling Ours
			// For side 0, numbers and IDs are the same: number 4 is ID 4.
			for(int i=0; i<22; i++) {
				playerIDsByNum[i]=i;
				playerNumsByID[i]=i;
			}
		} else {				//Modeling the opponents
			// For side 1, number 0 is ID 11 and ID 11 is number 0; the two halves are swapped.
			for(int i=0; i<11; i++) {
				playerIDsByNum[i]=i+11;		//Opponent ID numbers
				playerNumsByID[i+11]=i;
			}
			for(int i=11; i<22; i++) {
				playerIDsByNum[i]=i-11;			//Our  ID numbers
				playerNumsByID[i-11]=i;
			}
		}


	}


	/**
	 * Tracks possession phases from how many players can kick the ball. Exactly one means a single
	 * owner, zero means the ball is in flight, and two or more means possession is contested with
	 * lastPossessorID set to -1.
	 */
	private void playOnPByP() {
		prevBallVel = currBallVel;
		prevBallPos = currBallPos;

		currBallVel = f.fix(ws.getBallVelocity());
		currBallPos = f.fix(ws.getBallPosition());

		ArrayList<Integer> playersByBall = new ArrayList<Integer>();
		for(int i=0; i<22; i++)
			if(ws.isBallKickableBy(i))
				playersByBall.add(i);

		// These shifts must happen before BOwner is recomputed so the previous and second-previous
		// values stay one cycle apart.
		secPrevBOwnerVel=prevBOwnerVel;
		secPrevBOwnerPos=prevBOwnerPos;
		prevBOwnerVel=currBOwnerVel;
		prevBOwnerPos=currBOwnerPos;

		// Only an uncontested ball gets an owner; with two or more players near it, BOwner stays
		// -1 and the owner vectors are null.
		boolean clusterDominance=(playersByBall.size() == 1);

		secPrevCycleBOwner=prevCycleBOwner;
		prevCycleBOwner=BOwner;

		BOwner = -1;
		if(clusterDominance)
			BOwner = playersByBall.get(0);
		currBOwnerVel=(clusterDominance)?f.fix(ws.getPlayerVelocity(BOwner)):null;
		currBOwnerPos=(clusterDominance)?f.fix(ws.getPlayerPosition(BOwner)):null;

		// A kick is logged only on the first cycle with nobody near the ball after someone was. It
		// is counted only if exactly one player held it just before.
		if(playersByBall.size() == 0) {
			if(prevNumPlayersByBall > 0 && lastPossessorID != -1) {
				//This is the second cycle in which the ball trajectory
				//took it fully away from the cluster
				debugln("Ball kicked by Player " + lastPossessorID + " of " + ws.getTeamNameFromPlayer(lastPossessorID) + " at Cycle " + (ws.getTime()-1));

				//If we're entering a ball kick phase
				if(prevNumPlayersByBall == 1) {

					processKick();
				}
			}
			else if(prevNumPlayersByBall > 0 && lastPossessorID == -1) {
				//This is the second cycle in which the ball trajectory
				//took it fully away from the cluster
				debugln("Ball kicked out of Player cluster by unknown Player");
			}
		} else if(playersByBall.size() == 1) {
			int newPossessor = playersByBall.get(0);
			//If we're continuing in the same phase
			if(lastPossessorID == newPossessor || lastPossessorID == -1) {
				//If we're continuing from a normal phase
				//do nothing
				if(lastPossessorID != -1) {
					//Obviously, do nothing
				}

				//If we're continuing from a Kick phase
				else {
					//If nobody had the ball in the previous cycle
					if(prevNumPlayersByBall == 0) {
						//That means we've just found the ball the cluster
						//kicked out somewhere else
						debugln("Kick from unknown Player received by Player " + newPossessor);

						//Switch phase, update IDs and exit
						beforeLastPossessorID=lastPossessorID;
						lastPossessorID = newPossessor;
					}
					//Else, the ball has just left a cluster of players
					else if(prevNumPlayersByBall > 1) {
						//Just log it
						debugln("Ball taken from Player cluster by Player" + newPossessor + " of " + ws.getTeamNameFromPlayer(newPossessor) + " at Cycle " + ws.getTime()); 

						//Switch phase and Update IDs
						beforeLastPossessorID=lastPossessorID;
						lastPossessorID = newPossessor;
					}
				}
			}
			//Else, we're switching phase to a new possession
			else {
				// Opposite sides mean a steal, and the same side means a pass. processPass is
				// still called for a steal and records it against the receiver's number.
				if(Utils.getSideFromID(newPossessor) != Utils.getSideFromID(lastPossessorID))
					debugln("Possession taken by Player " + newPossessor + " of " + ws.getTeamNameFromPlayer(newPossessor) + " at Cycle " + ws.getTime());
				else
					debugln("Pass from Player " + lastPossessorID + " received by Player " + newPossessor + " of " + ws.getTeamNameFromPlayer(newPossessor) + " at Cycle " + ws.getTime());

				if(lastPossessorID != newPossessor) {
					//See if this new possession is a pass
					processPass(lastPossessorID,newPossessor);
				}

				//Switch phase, update IDs and exit
				beforeLastPossessorID=lastPossessorID;
				lastPossessorID = newPossessor;
			}
		} else { //playersByBall.size() >= 2
			// Contention starting from a free ball or a cluster leaves the IDs as they are.
			if(prevNumPlayersByBall == 1) {
				//Then we've just started possession contention

				//Say who's in the cluster
				debugln("Possession in contention between Players ");
				for(Integer inPlayer : playersByBall)
					debugln(inPlayer + " of " + ws.getTeamNameFromPlayer(inPlayer) + " | ");
				debugln("");

				//Update IDs
				beforeLastPossessorID=lastPossessorID;
				lastPossessorID = -1;
				//Phase stays the same
			}
		}

		// Must run last, because every branch above compares against the previous cycle's count.
		prevNumPlayersByBall=playersByBall.size();
	}

	private void processGoal(int side) {
		debugln(ws.getTime() + ": " + ws.getTeamName(side) + " scores!");
	}

	/**
	 * Only passes by the modeled team (numbers 0-10) are counted. The receiver may be any of 0-21,
	 * which matches passMatrix's 22 columns.
	 */
	private void processPass(int passerID, int receiverID) {
		if(playerNumsByID[passerID] <= 10) {
			for(int i=0; i<currFeatStorList.size(); i++) {
				currFeatStorList.get(i).countPass(playerNumsByID[passerID],playerNumsByID[receiverID]);
			}
		}
	}

	private void processKick() {
		// Kicks slower than 1.0 per cycle after mirroring are not counted.
		if(f.fix(ws.getBallVelocity()).getMagnitude() > 1.0) {
			if(playerNumsByID[lastPossessorID] <= 10) {
				int[] curr=whichTargets(true);
				for(int i=0; i<currFeatStorList.size(); i++) {
					FeaturesStorage fs = currFeatStorList.get(i);
					// whichTargets fills at most 7 codes, so a -1 always ends the scan within the
					// 18-slot array.
					for(int j=0; curr[j] != -1; j++)
						fs.countKickDir(playerNumsByID[lastPossessorID],curr[j]);
					fs.totalKickCount[playerNumsByID[lastPossessorID]]++;
				}
			}
		}
	}

	//Returns the target codes crossed by the current trajectory,
	//followed by -1 entries
	private int[] whichTargets(boolean ball){
		int[] ret = {-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1};
		int i=0;
		double curr;
		//Middle line (0, 1, 2)
		curr=yAtX(0, ball);
		// The bands are ±2.5 around y=0 and ±34, and 9.5 either side of centre on the end lines.
		if(curr<2.5 && curr > -2.5) {
			ret[i]=0;
			i++;
		} else if(curr<-31.5 && curr>-36.5) {
			ret[i]=1;
			i++;
		} else if(curr<36.5 && curr>31.5) {
			ret[i]=2;
			i++;
		}

		//Left end line (3, 4, 15, 10)
		curr=yAtX(-52.5, ball);
		if(curr<-31.5 && curr>-36.5) {
			ret[i]=3;
			i++;
		}else if(curr<36.5 && curr>31.5) {
			ret[i]=4;
			i++;
		}else if(curr<9.5 && curr>-9.5) {
			ret[i]=15;
			i++;
		} else if(curr<currBallPos.getY()+1.0 && curr>currBallPos.getY()-1.0) {
			ret[i]=10;
			i++;
		}

		//Right end line (5, 6, 16, 9)
		curr=yAtX(52.5, ball);
		if(curr<-31.5 && curr>-36.5) {
			ret[i]=5;
			i++;
		}else if(curr<36.5 && curr>31.5) {
			ret[i]=6;
			i++;
		}else if(curr<9.5 && curr>-9.5) {
			ret[i]=16;
			i++;
		} else if(curr<currBallPos.getY()+2.5 && curr>currBallPos.getY()-2.5) {
			ret[i]=9;
			i++;
		}

		//Own back line
		curr=xAtY(-34,ball);
		if(curr<currBallPos.getX()+2.5 && curr>currBallPos.getX()-2.5) {
			ret[i]=7;
			i++;
		}
		//Opponent back line
		curr=xAtY(34,ball);
		if(curr<currBallPos.getX()+2.5 && curr>currBallPos.getX()-2.5) {
			ret[i]=8;
			i++;
		}

		return ret;
	}

	private double yAtX(double x, boolean kick) {
		if(kick)
			return ballYPosAtX(x);
		else
			return dribbleYPosAtX(x);
	}
	private double xAtY(double y, boolean kick) {
		if(kick)
			return ballXPosAtY(y);
		else
			return dribbleXPosAtY(y);
	}

	private double dribbleYPosAtX(double x) {
		return (((secPrevBOwnerPos.getY()-currBOwnerPos.getY()) / secPrevBOwnerPos.getX()-currBOwnerPos.getX()) * (x-currBOwnerPos.getX()) + (currBOwnerPos.getY()));
	}
	private double dribbleXPosAtY(double y) {
		return ((1 / ((secPrevBOwnerPos.getY()-currBOwnerPos.getY()) / secPrevBOwnerPos.getX()-currBOwnerPos.getX())) * (y-currBOwnerPos.getY()) + (currBOwnerPos.getX()));
	}
	private double ballYPosAtX(double x) {
		// A zero x-velocity gives an infinite or NaN slope, and every NaN comparison in
		// whichTargets is false.
		return ((currBallVel.getY() / currBallVel.getX()) * (x-currBallPos.getX()) + (currBallPos.getY()));
	}
	private double ballXPosAtY(double y) {
		return (((currBallVel.getX() / currBallVel.getY()) * (y-currBallPos.getY()) + (currBallPos.getX())));
	}

	/**
	 * Records, for the 11 modeled players, their position paired with the ball position. The
	 * player judged to reach the ball first is left out.
	 */
	private void recordFormation() {
		VecPosition ball=f.fix(ws.getBallPosition());
		VecPosition[] players=new VecPosition[11];
		for(int i=0; i<11; i++)
			players[i]=f.fix(ws.getPlayerPosition(playerIDsByNum[i]));

		int fastestToBall = fastestToBallNum();

		for(int i=0; i<currFeatStorList.size(); i++) {
			FeaturesStorage fs = currFeatStorList.get(i);
			for(int j=0; j<11; j++){
				//We don't want to attribute patterns to the guy with the ball
				if(fastestToBall != j) {
					fs.writeFormation(j,ball,players[j]);
					fs.ballPositions.get(j).add(ball);
				}
			}
		}
	}

	/**
	 * Returns the number (0-10) of the modeled player who can reach the ball soonest. It steps the
	 * ball forward one cycle at a time until some player's max-speed reach covers the ball's
	 * distance. Among players who can reach it in the same cycle, the one with the largest margin
	 * wins.
	 */
	private int fastestToBallNum() {
		boolean found=false;
		int ret=-1;
		//If a player has the ball, he's the fastest
		//
		//Note that playerNumsByID[BOwner] must be checked because
		//we don't put opponent players in the picture
		if(BOwner != -1 && playerNumsByID[BOwner] <= 10) {
			found=true;
			ret=playerNumsByID[BOwner];
		}

		//If no player has the ball, we search for a determined winner
		int cycleTarget=0;
		VecPosition curBallPos=currBallPos;
		VecPosition curBallVel=currBallVel;
		// If the ball decays to a stop out of everyone's reach, this loop never ends.
		while (!found) {
			double currCycleResult=-1;
			int currCycleWinner=-1;
			for(int i=0; i<=10; i++) {
				int j=playerIDsByNum[i];
				VecPosition player=f.fix(ws.getPlayerPosition(j));
				double diff = (cycleTarget*SP.player_speed_max-player.getDistanceTo(curBallPos));
				if(diff >= 0 && diff > currCycleResult) {
					currCycleResult=diff;
					currCycleWinner=i;
					found=true;
				}
			}
			if(found)
				ret=currCycleWinner;
			else {
				curBallPos=curBallPos.add(curBallVel);
				curBallVel=curBallVel.multiply(SP.ball_decay);
				cycleTarget++;
			}
		}

		return ret;
	}
}
