/*
 * Computes a total formation weight for each stored pattern by scoring every pattern against game
 * logs named after the patterns themselves. retrievePatterns loads the pattern list and
 * deserializes each pattern. mainLoop then, once per pattern, parses one log into a vector of
 * per-cycle world states. analyzeBase feeds those states through a fresh feature collector, scores
 * every pattern against the collected online features, sorts the patterns and adds each score to
 * its running sum. The mean of those sums becomes each pattern's pattTotFWt, and the patterns are
 * written back to their .ser files. The fields baseStates, WS, onlineConditions and the static
 * patterns array carry data between these steps, so the calls must run in this order.
 */
package galvenor.coach;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import galvenor.ServerParams;
import galvenor.VecPosition;
import galvenor.WorldState;
import galvenor.gamelog.GameLog;

public class Normalize
{
    /**
     * Server parameters handed to every WorldState and FeatureCollector built in this class.
     */
    ServerParams SP;
    /**
     * World state of the cycle being processed; analyzeBase sets it before each processCycle call,
     * which passes it on to the collector.
     */
    WorldState WS;
    static String teamName;                                     // team name being modeled
    private static Pattern[] patterns;                          // array of Patterns
    private Vector<WorldState> baseStates;                      // RC-Log WorldState vector
    private static String patternListFile ="patterns.list";     // file listing the pattern names
    private ConditionsStorage onlineConditions =
        new ConditionsStorage();                                // online game conditions
    private static int sideBeingModeled = -1;                   // online side being modeled
    private FeatureCollector onlineCollector;                   // an online FeatureCollector
    private ArrayList<FeaturesStorage> onlineFeatStorArray;     // an ArrayList of online FeaturesStorage objects
    FormFix f;

    public Normalize(){
    	SP = new ServerParams();
 		WS = new WorldState(SP);
    }
    
    /**
     * Runs one pass per pattern, and pass i reads the log of the pattern after it in list order,
     * wrapping at the end. With patterns A, B and C the passes read B.rcg, C.rcg and then A.rcg.
     * Each pass scores all patterns, so every pattern is scored once against every log.
     */
    public void mainLoop(){
        //obtain pattern Names from patterns.list
		retrievePatterns();
		
		/*****sum all pattern scores together for all base games*****/
		for(int i = 0; i < patterns.length; i++)
			patterns[i].scoreSum = 0.0;                  // initialize score sum to be 0.0
		// rankPatterns sorts patterns after each pass, so the logs are taken from a copy in list order
		Pattern[] listed = patterns.clone();
	
		for(int i = 0; i < patterns.length; i++)
		{
			// listed holds the same Pattern objects as patterns, because cloning an array copies
			// only its references; only the order differs, so score sums written through patterns
			// are the same objects listed points to.
			baseStates = parseGameLog(listed[(i+1) % listed.length].patternName + ".rcg");
			System.out.println("baseStates.size: " + baseStates.size());
			analyzeBase();
			
			/*****display current score sums******/
			System.out.println("Pattern score sums:");
			for(int j = 0; j < patterns.length; j++)
				System.out.println(patterns[j].patternName + ": " + patterns[j].scoreSum);
		}
		/****set pattern total formation weight to be the score sum divided by the number of patterns**********/
		System.out.println("Pattern total formation weights:");
		// The number of patterns equals the number of logs read, so this is the mean score per
		// log: sums 1.2, 0.9 and 2.1 over three logs give weights 0.4, 0.3 and 0.7.
		for(int i = 0; i < patterns.length; i++)
		{
			patterns[i].pattTotFWt = patterns[i].scoreSum / patterns.length;
			System.out.println(patterns[i].patternName + ": " + 
						patterns[i].pattTotFWt);
		}

		// Writes back to the same paths the patterns were read from, since each patternName is its
		// listed file name without the .ser suffix.
		reserializePatterns();
    	
    	System.out.println("\n\n\n\n\nNormalization complete\n\n");
    }
    
    /**
     * Reads a log into one WorldState per cycle, stopping at the end of the log or as soon as the
     * play mode is 2. After a state is stored, the log is pointed at a new WorldState seeded from
     * it, so the stored object is no longer the log's target.
     */
    private Vector<WorldState> parseGameLog(String gameRcg){
    	Vector<WorldState> states = new Vector<WorldState>();
    	System.out.print("Parsing game log: " + gameRcg);
    	GameLog log = new GameLog(gameRcg);
        int last_cycle = -1;
        WorldState wstate = new WorldState(SP);
        log.setWorldState(wstate);
        while (wstate.getPlayMode() != 2 && log.readNext())
        {
            // Only a read that moves the time past the last stored cycle stores a state, so a
            // cycle that appears in several reads is kept once.
            if (wstate.getTime() > last_cycle)
            {
				states.add(wstate);
                wstate = new WorldState(SP).copy(wstate);
                log.setWorldState(wstate);
                if(wstate.getTime()%100==0)
                    System.out.print(".");
                last_cycle = wstate.getTime();
            }   
        }
        System.out.println("...done");
        return states;
    }
    
    /**
     * Scores every pattern against the log now in baseStates. The modeled side is looked up by the
     * team name Coachable in the sixth stored state, so the log must yield at least six states,
     * and a result of -1 ends the run.
     */
    private void analyzeBase()
    {
		sideBeingModeled = baseStates.get(5).getSideFromTeamName("Coachable");
		if (sideBeingModeled == -1)
		{
		    System.err.println("sideBeingModeled cannot equal -1 (SIDE_ILLEGAL)");
		    System.exit(1);
		}
		System.out.println("Side 0 TeamName: " + baseStates.get(5).getTeamName(0));
		System.out.println("Side 1 TeamName: " + baseStates.get(5).getTeamName(1) + "\n\n\n");
		
		onlineConditions = new ConditionsStorage();
		// onlineFeatStorArray and featuresStorageLinkedList both read
		// onlineConditions.trueFeatures. The storage handed to the collector each cycle is
		// therefore the one getAPatternScore later scores at index 0.
		onlineFeatStorArray = makeFeatStorArray(onlineConditions);
	    f = new FormFix(sideBeingModeled);
 		
 		// A fresh collector and fresh online features are made for each base log, so each log is
 		// scored on its own data.
 		onlineCollector = new FeatureCollector(sideBeingModeled, SP);
 		
		//iterate over baseStates
		Iterator<WorldState> itr = baseStates.iterator();
		// Every stored cycle is fed to the collector in order before any scoring, so the scores
		// reflect the whole log.
		while(itr.hasNext()){
		    WS = itr.next();
		    if(WS.getTime() % 1000 == 0){
		        System.out.println("Cycle: " + WS.getTime());
		    }
		    processCycle();
		}
		getAllPatternScores();
		
		// This must follow scoring, because it sorts on the fresh patternScore values and folds
		// them into scoreSum.
		rankPatterns();
		
		System.out.println("\n\nNext Base rcg");
		System.out.println("\n\n");
		System.out.println("\n\n\n\n\n");
	
    }
    
	/**
	 * Each line of patterns.list names one pattern, and .ser is appended to form its file name. A
	 * missing or unreadable list ends the run. A pattern file that fails to open or deserialize
	 * only prints its error and leaves a null slot, which the check after the loop turns into an
	 * exit, so on return every entry is loaded.
	 */
	private void retrievePatterns()
	{
		System.out.println("\n\nPlease wait while patterns deserialize\n\n");
		String patternFNamesStr = "", currFLine = null;
		
		//obtain pattern names from patternListFile
		if(new File(patternListFile).exists())
		{
			File patternList = new
				File(patternListFile);
			try
			{
				BufferedReader br = new BufferedReader(new FileReader(patternList));
				while((currFLine = br.readLine()) != null)
					patternFNamesStr += currFLine + ".ser\n";  //added ".ser" at the end to retrieve serialized pattern
				br.close();
			}
			catch(IOException ioe2){System.err.println(ioe2); System.exit(1);}
				
		}
		else { System.out.println(patternListFile + " does not exist in this directory."); System.exit(1); }

		/*-----------Deserialize Patterns-----------*/
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		
		System.out.println("To be deserialized " + patternListFile + ". patternFileNames:\n" + patternFNamesStr);
		// Splitting on newlines gives one file name per list line, and that count fixes the size
		// of the patterns array.
		String[] patternFileNames = patternFNamesStr.split("\n");
		patterns = new Pattern[patternFileNames.length];
		
		for(int i = 0; i < patternFileNames.length; i++)  //deserialize patterns into patterns Pattern []
		{
			try
			{
				fis = new FileInputStream(patternFileNames[i]);
				ois = new ObjectInputStream(fis);
				patterns[i] = (Pattern)ois.readObject();
				// This drops the ".ser" suffix that was appended to each name read from the list.
				patterns[i].patternName = patternFileNames[i].substring(0, patternFileNames[i].length() - 4);
				System.out.println("Deserialized " + patterns[i].patternName + ".");
			}
			catch(IOException ioe){ioe.printStackTrace();}
			catch(ClassNotFoundException cnfe){cnfe.printStackTrace();}
			finally
			{
				try
				{
					if (ois != null)
						ois.close();
					if (fis != null)
						fis.close();
				}
				catch(IOException ioe){ioe.printStackTrace();}
			}
		}
		//check if deserialization successful
		if(Arrays.asList(patterns).contains(null)) //if any pattern index not initialized
		{
			System.out.println("\n\nError! Number of patterns does not match size of pattern array\n\n");
			System.exit(1);
		}
		System.out.println("\n\npatternNames: ");
		for(int i = 0; i < patterns.length; i++)
			System.out.println(patterns[i].patternName);
	}
    
    /**
     * Wraps the conditions' trueFeatures in a one-element list; getAPatternScore reads only index
     * 0 of it.
     */
    private ArrayList<FeaturesStorage> makeFeatStorArray(ConditionsStorage conditions){
        ArrayList<FeaturesStorage> featureStorageArray =
            new ArrayList<FeaturesStorage>();
            
        featureStorageArray.add(conditions.trueFeatures);
        return featureStorageArray;
    }
    
    /**
     * Hands the current WS to the collector together with a new list holding the same trueFeatures
     * object that is scored later.
     */
    private void processCycle(){
        onlineCollector.processCycle(WS, featuresStorageLinkedList());
    }

    private LinkedList<FeaturesStorage> featuresStorageLinkedList(){
        LinkedList<FeaturesStorage> featuresStorageList =
            new LinkedList<FeaturesStorage>();
        featuresStorageList.add(onlineConditions.trueFeatures);
        return featuresStorageList;
    }
	
    /*****compute the score of every Pattern in Pattern[]**********/
    private void getAllPatternScores(){
		for(int i = 0; i < patterns.length; i++)
			patterns[i].patternScore = getAPatternScore(patterns[i]);
	}
    
	/**
	 * Scores a pattern from the first entry of each of its base, pattern and weight storage lists
	 * against the single online storage; entries past index 0 are not read here.
	 */
	private double getAPatternScore(Pattern p){
	    System.out.println("Scoring " + p.patternName);
        FeaturesStorage baseFeatStor;
        FeaturesStorage patFeatStor;
        WeightStorage weightStor;
        FeaturesStorage onlineFeatStor;
        double patternScore = 0.0;

        baseFeatStor = p.baseFeatStorArray.get(0);
        patFeatStor = p.patternFeatStorArray.get(0);
        weightStor = p.weightStorArray.get(0);
        onlineFeatStor = onlineFeatStorArray.get(0);
        patternScore += getFeatStorScore(baseFeatStor, patFeatStor,
            weightStor, onlineFeatStor, p.pattTotFWt);
        for(int i = 0; i < p.size(); i++)
        {
            onlineFeatStor.calcPassPerc();
            onlineFeatStor.calcKickDPerc();
        }
        //return total Pattern score
        return patternScore;
	}

	/**
	 * For each player slot j, getRatioXY measures how far the base model and the pattern model are
	 * from the online model. The two excesses over 1 are turned into the base's share of their
	 * sum: baseVal 3.0 and patVal 1.5 give bVal 2.0 and pVal 0.5, so totVal is 2.0 / 2.5 = 0.8. A
	 * larger share means the online play fits the base worse, relative to the pattern. Each share
	 * is weighted by that slot's formationError and summed.
	 */
	private double getFeatStorScore(FeaturesStorage baseFeatStor, FeaturesStorage patFeatStor,
		    WeightStorage weightStor, FeaturesStorage onlineFeatStor, double pattTotFWt){
        
        //Get formation score
        double formScore = 0.0;
        double baseVal = 0.0;
        double patVal = 0.0;
        
        double totVal = 0.0;
        
        for(int j = 0; j < baseFeatStor.formation.length; j++)
        {
            baseVal = getRatioXY(baseFeatStor.formation[j], onlineFeatStor.formation[j],
                                baseFeatStor.ballPositions.get(j),
                                onlineFeatStor.ballPositions.get(j));   
            patVal = getRatioXY(patFeatStor.formation[j], onlineFeatStor.formation[j],
                                patFeatStor.ballPositions.get(j),
                                onlineFeatStor.ballPositions.get(j));
            
            double bVal = baseVal - 1.0;
            double pVal = patVal - 1.0;
            // Excesses that cancel, such as bVal 0.5 and pVal -0.5, give a share of 0 instead of a
            // division by zero.
            if(( bVal + pVal ) == 0.0)
                totVal = 0.0;
            else
                totVal = bVal / ( bVal + pVal );
            formScore += totVal * weightStor.formationError[j];
        }
        
        //return total weighted formation score
        return formScore;
        
    }
	
	/**
	 * The ratio is each model's error on the other's ball positions and player position list,
	 * summed, over the sum of their own errors. Self errors 2 and 3 with cross errors 4 and 6 give
	 * (4 + 6) / (2 + 3) = 2.0. Models that fit each other's data exactly as well as their own give
	 * 1.0, which is why callers subtract 1.
	 */
	private double getRatioXY(BallAttractionModel model, BallAttractionModel inverse,
		                        ArrayList<VecPosition> modelCurrBallPos,
		                        ArrayList<VecPosition> invCurrBallPos){
		double modelError = 0.0;
        double inverseError = 0.0;
        double ratio;
        
        try{
            modelError = model.getError();
            inverseError = inverse.getError();
            //cross errors relative to the self errors
            ratio = (model.getError(invCurrBallPos, inverse.playerPositionsList)
                    + inverse.getError(modelCurrBallPos, model.playerPositionsList))
                    / (modelError + inverseError);
        }
        catch(InsufficientDataException ide){
            System.out.println("Insufficient data at Normalize class level");
            // This sentinel makes bVal or pVal about -1001, so the share computed in getFeatStorScore
            // is dominated by it.
            ratio = -1000.0;
        }
        return ratio;
	}
	
	/**
	 * Sorts patterns by the ordering Pattern defines, prints each with this pass's score, then
	 * adds that score to its running scoreSum.
	 */
	private void rankPatterns(){
		Arrays.sort(patterns);
		
        /*****display ranked patterns and scores*****/
		System.out.println("\nPattern Scores: ");
		for(int i = 0; i < patterns.length; i++)
			System.out.println(patterns[i].patternName + ": " + patterns[i].patternScore);
        System.out.println("\n\n");

        //add current score to all pattern total scores for rankings over multiple base rcgs
		for(int i = 0; i < patterns.length; i++)
			patterns[i].scoreSum += patterns[i].patternScore;
	} 
	/**
	 * Overwrites each patternName.ser with the updated pattern and closes its streams in finally.
	 * A failure is printed and flagged, so the remaining patterns are still written.
	 */
	private void reserializePatterns()
	{
		boolean unsaved = false;                        // a pattern could not be written
		for(int i = 0; i < patterns.length; i++)
		{
			FileOutputStream fos = null;
			ObjectOutputStream oos = null;
			try
			{				
				fos = new FileOutputStream(patterns[i].patternName +  //name pattern
					".ser"); //store in format patternName.ser
				oos = new ObjectOutputStream(fos);
				oos.writeObject(patterns[i]);
				System.out.println("Pattern serialized into " + patterns[i].patternName + ".ser");
			}
			catch(IOException ioe){ioe.printStackTrace(); unsaved = true;}
			finally
			{
				try
				{
					if (oos != null)
					{
						// Flushing before close pushes any buffered object data out to the file.
						oos.flush();
						oos.close();
					}
					if (fos != null)
						fos.close();
				}
				catch(IOException ioe2){ioe2.printStackTrace();}
			}
		}		
		// The other patterns are written first; the run then fails rather than report completion.
		if (unsaved)
			System.exit(1);
	}
        
    /**
     * Takes no arguments: the first one given is reported and the run exits with status 1.
     * Otherwise one normalizer runs over patterns.list in the working directory.
     */
    public static void main(String[] opts) {
        teamName = "Coachable"; //default
        //no options are accepted
        for (int i = 0; i < opts.length; i += 2)
        {
                System.err.println("Unknown option: " + opts[i]);
                System.exit(1);
        }

		Normalize.patternListFile = "patterns.list";
        Normalize normalizer = new Normalize();
    	normalizer.mainLoop();
    }
    
	/**
	 * Dumps a storage for inspection: the 11 by 22 pass matrix, the 11 by 15 kick-direction counts
	 * with each row's total, and every player's home position and ball attraction. It ends with
	 * player 1's point count and error, printing a note when that error lacks data.
	 */
	private void printFeatures(FeaturesStorage baseFeatStor){
        System.out.println("\n\n\n\npassMatrix");
        for(int i = 0; i < 11; i++){
            System.out.println("");
            for(int j = 0; j < 22; j++)
                System.out.print(baseFeatStor.passMatrix[i][j] + " ");
        }
        System.out.println("\n\n");
        System.out.println("kickDirCount");
        for(int i = 0; i < 11; i++){
            System.out.println("");
            for(int j = 0; j < 15; j++)
                System.out.print(baseFeatStor.kickDirCount[i][j] + " ");
            System.out.print(" -- " + baseFeatStor.totalKickCount[i]);
        }
        System.out.println("\n\n");
        System.out.println("formation\n");
        for(int i = 0; i < 11; i++){
            System.out.println("HP Player: " + i + ":  " + 
                baseFeatStor.formation[i].getHomePosition().toString());
            System.out.println("BA Player " + i + ":  " + 
                baseFeatStor.formation[i].getBallAttraction().toString());
        }
        System.out.println("\n\nm_lrX.m_numPoints\n");
        System.out.println(baseFeatStor.formation[1].m_lrX.m_numPoints);
        try{
        System.out.println(baseFeatStor.formation[1].getError());
        }
        catch(InsufficientDataException ide){ System.out.println("Insufficient data"); }
	}

}
