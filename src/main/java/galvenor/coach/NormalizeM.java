/*
 * Recomputes the total formation weight of one stored pattern by scoring it against up to 20 game
 * logs picked at random from a directory's patterns.list. main reads the pattern name and
 * directory. mainLoop shuffles the listed game names, deserializes the pattern and calls
 * scoreGameLog for each chosen log. That method streams the log's cycles into a feature collector
 * rebuilt at cycle 3 and adds the pattern's score to a running sum; the mean becomes pattTotFWt,
 * and the pattern is written back. When a model lacks data, getRatioXY runs a PatternAnalyzer once
 * and sets a static flag that makes main rerun the whole normalization a single extra time.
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
import java.util.LinkedList;
import java.util.Random;

import galvenor.ServerParams;
import galvenor.VecPosition;
import galvenor.WorldState;
import galvenor.gamelog.GameLog;

public class NormalizeM
{
    /**
     * Server parameters passed to every WorldState and FeatureCollector made in this class.
     */
    ServerParams SP;
    /**
     * State of the cycle just read; scoreGameLog updates it and processCycle hands it to the
     * collector.
     */
    WorldState WS;
    static String teamName;                               // team name being modeled
    private Pattern currPatt;                             // a Pattern
    String rcgFile;                                 //name of the rcg file that we want to normalize pattern against
    private static String patternListFile;                // set from args in main
    private static String patternDir;                     // set from args in main
    String[] parsedPattFNames;           //names of the games the pattern is scored against
    static String patternName;                            // to be retrieved in main
    private ConditionsStorage onlineConditions;           // online game conditions
    private static int sideBeingModeled = -1;             // online side being modeled
    private FeatureCollector onlineCollector;             // an online FeatureCollector
    private ArrayList<FeaturesStorage> onlineFeatStorArray;     // an ArrayList of online FeaturesStorage objects
    /**
     * Set by getRatioXY when the analyzer path runs; it forces the saved weight to 1000000 and
     * tells main to rerun. It is static, so the constructor resets it for each run.
     */
    static boolean weightNegligible;
    FormFix f;
    /**
     * Attempt counter shared by all instances; getRatioXY takes the analyzer path only while it is
     * below 1.
     */
    static int normAttempts;
    /**
     * Limits the analyzer path to at most once per instance.
     */
    boolean firstRun = true;

    public NormalizeM(int normAttempts){
    	SP = new ServerParams();
 		WS = new WorldState(SP);
 		onlineConditions = new ConditionsStorage();
 		weightNegligible = false;
 		NormalizeM.normAttempts = normAttempts;
    }

    public void mainLoop() {

        //obtain pattern Names from patterns.list

        retrievePatternNames();
        // Each index is swapped with a randomly chosen one, so the first names in the array form a
        // random pick from the list.
        Random r = new Random();
        for (int i = 0; i < parsedPattFNames.length; i++) {
            int x = r.nextInt(parsedPattFNames.length);
            if (i != x) {
                String temp = parsedPattFNames[i];
                parsedPattFNames[i] = parsedPattFNames[x];
                parsedPattFNames[x] = temp;
            }
        }
        // A list of 35 games is scored on 20 of them, and a list of 8 on all 8.
        int nLogs = Math.min(20, parsedPattFNames.length);

        retrievePattern();
        currPatt.scoreSum = 0;

        for (int i = 0; i < nLogs; i++) {
            rcgFile = patternDir + "/" + parsedPattFNames[i] + ".rcg";
            scoreGameLog();
            System.out.print(currPatt.patternName + " score sum: ");
            System.out.println(currPatt.scoreSum);
        }
        // Mean score over the logs used: scores 0.6, 0.9 and 1.5 on three logs give 1.0.
        double newWeight = currPatt.scoreSum / nLogs;

        // The mean is replaced by the fixed 1000000 whenever getRatioXY raised the flag while
        // scoring any of this run's logs.
        newWeight = weightNegligible ? 1000000 : newWeight;

        currPatt.pattTotFWt = newWeight;
        if (weightNegligible) {
            System.out.println("Weight being set to 1000000 to make pattern score negligible.");
        }

        System.out.println(currPatt.patternName + " total formation weights (pattTotFWt):" + currPatt.pattTotFWt);

        // The file name comes from currPatt.patternName, the name stored inside the pattern, not
        // from the patternName argument used to load it.
        reserializePattern();

        System.out.println("\nNormalization complete\n\n\n");
    }

    /**
     * Streams rcgFile until its end or play mode 2, handling each cycle once, when its time first
     * passes the last handled one; times up to 2 are skipped. The score computed after the last
     * cycle is added to currPatt.scoreSum.
     */
    private void scoreGameLog() {
        System.out.print("Parsing game log and collecting features: " + rcgFile);
        GameLog log = new GameLog(rcgFile);
        System.out.println("parsed: " + rcgFile + " successfully");
        int last_cycle = -1;
        WorldState wstate = new WorldState(SP);
        log.setWorldState(wstate);
        WS = wstate;
        while (wstate.getPlayMode() != 2 && log.readNext()) {
            if (wstate.getTime() > last_cycle && wstate.getTime() > 2) {
                // The log is pointed at a fresh WorldState seeded from the one just read, and WS
                // follows it, so processCycle works on the cycle just read.
                wstate = new WorldState(SP).copy(wstate);
                log.setWorldState(wstate);
                WS = wstate;
                // The collector and onlineConditions are rebuilt for each log, so each log is
                // scored on its own features.
                if (wstate.getTime() == 3) {
                    initBase();
                }
                processCycle();
                if (wstate.getTime() % 300 == 0)
                    System.out.print(".");
                last_cycle = wstate.getTime();
            }
        }
        // Scoring runs once per log, after all its cycles have been collected.
        getPatternScore();
        System.out.println("...done");
        System.out.println(currPatt.patternName + " score: " + currPatt.patternScore);
        currPatt.scoreSum += currPatt.patternScore;
    }

    /**
     * Finds the modeled side from the team name Coachable in the current state and ends the run if
     * the result is -1. It then replaces onlineConditions and the collector. Both
     * onlineFeatStorArray and featuresStorageLinkedList read onlineConditions.trueFeatures, so the
     * storage the collector is given is the one that gets scored.
     */
    private void initBase() {
        sideBeingModeled = WS.getSideFromTeamName("Coachable");
        if (sideBeingModeled == -1) {
            System.err.println("sideBeingModeled cannot equal -1 (SIDE_ILLEGAL)");
            System.exit(1);
        }
        onlineConditions = new ConditionsStorage();
        onlineFeatStorArray = makeFeatStorArray(onlineConditions);
        f = new FormFix(sideBeingModeled);
        onlineCollector = new FeatureCollector(sideBeingModeled, SP);
    }

    /**
     * Reads patterns.list in patternDir into parsedPattFNames, one game name per line with no
     * suffix added; a missing or unreadable list ends the run.
     */
    private void retrievePatternNames() {
        String patternFNamesStr = "", currFLine = null;

        //obtain pattern names from patternListFile
        if (new File(patternListFile).exists()) {
            File patternList = new
                    File(patternListFile);
            try {
                BufferedReader br = new BufferedReader(new FileReader(patternList));
                while ((currFLine = br.readLine()) != null)
                    patternFNamesStr += currFLine + "\n";
                br.close();
            } catch (IOException ioe2) {
                System.err.println(ioe2);
                System.exit(1);
            }

        } else {
            System.out.println(patternListFile + " does not exist in this directory.");
            System.exit(1);
        }
        parsedPattFNames = patternFNamesStr.split("\n");
    }

    /**
     * Loads patternName.ser from the working directory into currPatt; any read failure ends the
     * run.
     */
    private void retrievePattern() {
        /*-----------Deserialize Pattern-----------*/
        FileInputStream fis = null;
        ObjectInputStream ois = null;

        System.out.println("Deserializing " + patternName);
        try {
            fis = new FileInputStream(patternName + ".ser");
            ois = new ObjectInputStream(fis);
            currPatt = (Pattern) ois.readObject();
            System.out.println("Deserialized " + currPatt.patternName + ".");
        } catch (IOException ioe) {
            ioe.printStackTrace();
            System.exit(1);
        } catch (ClassNotFoundException cnfe) {
            cnfe.printStackTrace();
            System.exit(1);
        } finally {
            try {
                // A failed read has ended the run above, so both streams are open here.
                ois.close();
                fis.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        System.out.println("\nNormalizing " + currPatt.patternName);
    }

    /**
     * Always yields exactly one element, so the size check in getAPatternScore passes only for
     * patterns whose three storage lists also hold one entry each.
     */
    private ArrayList<FeaturesStorage> makeFeatStorArray(ConditionsStorage conditions) {
        ArrayList<FeaturesStorage> featureStorageArray =
                new ArrayList<FeaturesStorage>();

        featureStorageArray.add(conditions.trueFeatures);
        return featureStorageArray;
    }

    private void processCycle() {
        onlineCollector.processCycle(WS, featuresStorageLinkedList());
    }

    private LinkedList<FeaturesStorage> featuresStorageLinkedList() {
        LinkedList<FeaturesStorage> featuresStorageList =
                new LinkedList<FeaturesStorage>();
        featuresStorageList.add(onlineConditions.trueFeatures);
        return featuresStorageList;
    }

    /*****compute the score of the current Pattern**********/
    private void getPatternScore() {
        currPatt.patternScore = getAPatternScore();
    }

    /**
     * Exits unless the base, pattern, weight and online lists all have the same size. For each
     * index below currPatt.size() it then refreshes the online pass and kick-direction percentages
     * before adding that index's formation score.
     */
    private double getAPatternScore() {
        //check that all storage lists have the same size
        if (currPatt.baseFeatStorArray.size() != currPatt.patternFeatStorArray.size() ||
                currPatt.patternFeatStorArray.size() != currPatt.weightStorArray.size() ||
                currPatt.weightStorArray.size() != onlineFeatStorArray.size()) {

            System.out.println("Base, Pattern, Online, and Weight ArrayLists do not all "
                    + "have same # FeatureStorage/WeightStorage objects.");
            System.out.println("Base: " + currPatt.baseFeatStorArray.size());
            System.out.println("Pattern: " + currPatt.patternFeatStorArray.size());
            System.out.println("Online: " + onlineFeatStorArray.size());
            System.out.println("Weight: " + currPatt.weightStorArray.size());
            System.exit(1);
        }

        System.out.print("scoring " + currPatt.patternName);
        double totPatScore = 0;

        FeaturesStorage baseFeatStor;
        FeaturesStorage patFeatStor;
        WeightStorage weightStor;
        FeaturesStorage onlineFeatStor;

        //iterate over FeatureStorage Objects
        for (int i = 0; i < currPatt.size(); i++) {
            baseFeatStor = currPatt.baseFeatStorArray.get(i);
            patFeatStor = currPatt.patternFeatStorArray.get(i);
            weightStor = currPatt.weightStorArray.get(i);
            onlineFeatStor = onlineFeatStorArray.get(i);
            onlineFeatStor.calcPassPerc();
            onlineFeatStor.calcKickDPerc();
            totPatScore += getFeatStorScore(baseFeatStor, patFeatStor,
                    weightStor, onlineFeatStor, currPatt.pattTotFWt);
        }
        //return total Pattern score
        return totPatScore;
    }

    /**
     * Per player slot, turns the base-versus-online and pattern-versus-online ratios into the
     * base's share of their excesses over 1: ratios 3.0 and 1.5 give 2.0 / (2.0 + 0.5) = 0.8.
     * Shares are weighted by formationError and summed.
     */
    private double getFeatStorScore(FeaturesStorage baseFeatStor, FeaturesStorage patFeatStor,
                                    WeightStorage weightStor, FeaturesStorage onlineFeatStor, double pattTotFWt) {

        //Get formation score
        double formScore = 0.0;
        double baseVal = 0.0;
        double patVal = 0.0;

        double totVal = 0.0;

        for (int j = 0; j < baseFeatStor.formation.length; j++) {
            baseVal = getRatioXY(baseFeatStor.formation[j], onlineFeatStor.formation[j],
                    baseFeatStor.ballPositions.get(j),
                    onlineFeatStor.ballPositions.get(j));
            patVal = getRatioXY(patFeatStor.formation[j], onlineFeatStor.formation[j],
                    patFeatStor.ballPositions.get(j),
                    onlineFeatStor.ballPositions.get(j));

            double bVal = baseVal - 1.0;
            double pVal = patVal - 1.0;
            // Excesses that cancel, such as 0.5 and -0.5, give a share of 0 rather than a division
            // by zero.
            if ((bVal + pVal) == 0.0)
                totVal = 0.0;
            else
                totVal = bVal / (bVal + pVal);
            formScore += totVal * weightStor.formationError[j];
        }

        //return total weighted formation score
        return formScore;

    }

    /**
     * Sum of each model's error on the other's ball positions and player position list, divided by
     * the sum of their own errors: self errors 2 and 3 with cross errors 4 and 6 give 10 / 5 =
     * 2.0. When a model lacks data the ratio is -1000 instead.
     */
    private double getRatioXY(BallAttractionModel model, BallAttractionModel inverse,
                              ArrayList<VecPosition> modelCurrBallPos,
                              ArrayList<VecPosition> invCurrBallPos) {
        double modelError = 0.0;
        double inverseError = 0.0;
        double ratio;

        try {
            modelError = model.getError();
            inverseError = inverse.getError();
            //cross errors relative to the self errors
            ratio = (model.getError(invCurrBallPos, inverse.playerPositionsList)
                    + inverse.getError(modelCurrBallPos, model.playerPositionsList))
                    / (modelError + inverseError);
        } catch (InsufficientDataException ide) {
            ratio = -1000.0;
            System.out.println("Insufficient data at Normalize class level");
            // Runs only while normAttempts is below 1 and this instance has not taken the path
            // yet; firstRun is cleared first, so later failures in the same run skip the block.
            if (normAttempts < 1 && firstRun) {
                firstRun = false;
                System.out.println("CALL FROM NORMALIZE. NormAttempts: " + normAttempts);
                // Raising the static flag makes this run save the weight 1000000 and makes main
                // start a second run.
                weightNegligible = true;
                // Names are derived by dropping the four-character .rcg suffix: for rcgFile
                // logs/game7.rcg the analyzer gets logs/game7-nopattern.rcg, logs/game7.rcg,
                // logs/game7 and 0.
                String opponentRCG = rcgFile.substring(0, rcgFile.length() - 4);
                String opponentNP = opponentRCG + "-nopattern.rcg";

                String outputPattern = opponentRCG + ".rcg";
                PatternAnalyzer pa = new PatternAnalyzer(opponentNP, outputPattern,
                        opponentRCG, 0);
                pa.mainLoop();
            }

        }
        return ratio;
    }

    /**
     * Writes currPatt to its stored name plus .ser, replacing that file; a write failure ends the
     * run.
     */
    private void reserializePattern() {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            fos = new FileOutputStream(currPatt.patternName +  //name pattern
                    ".ser"); //store in format patternName.ser
            oos = new ObjectOutputStream(fos);
            oos.writeObject(currPatt);
            System.out.println("Pattern serialized into " + currPatt.patternName + ".ser");
        } catch (IOException ioe) {
            ioe.printStackTrace();
            System.exit(1);
        } finally {
            try {
                // Flushing before close pushes any buffered object data out to the file.
                oos.flush();
                oos.close();
                fos.close();
            } catch (IOException ioe2) {
                ioe2.printStackTrace();
            }
        }
    }

    /**
     * Expects the pattern name as the first argument and, as the second, the directory holding
     * patterns.list and the game logs.
     */
    public static void main(String[] opts) {
        teamName = "Coachable"; //default
        patternName = opts[0];
        patternDir = opts[1];
        patternListFile = patternDir + "/patterns.list";
        NormalizeM normalizer = new NormalizeM(0);
        normalizer.mainLoop();
        // At most one retry is made. The constructor passes normAttempts 1 and resets the flag,
        // and an attempt count of 1 or more blocks the rebuild path in getRatioXY.
        if (weightNegligible)
            new NormalizeM(normAttempts + 1).mainLoop();
    }

    /**
     * Dumps a storage for inspection: the 11 by 22 pass matrix, the 11 by 15 kick-direction counts
     * with each row's total, and every player's home position and ball attraction. It ends with
     * player 1's point count and error, printing a note when that error lacks data.
     */
    private void printFeatures(FeaturesStorage baseFeatStor) {
        System.out.println("\n\n\n\npassMatrix");
        for (int i = 0; i < 11; i++) {
            System.out.println("");
            for (int j = 0; j < 22; j++)
                System.out.print(baseFeatStor.passMatrix[i][j] + " ");
        }
        System.out.println("\n\n");
        System.out.println("kickDirCount");
        for (int i = 0; i < 11; i++) {
            System.out.println("");
            for (int j = 0; j < 15; j++)
                System.out.print(baseFeatStor.kickDirCount[i][j] + " ");
            System.out.print(" -- " + baseFeatStor.totalKickCount[i]);
        }
        System.out.println("\n\n");
        System.out.println("formation\n");
        for (int i = 0; i < 11; i++) {
            System.out.println("HP Player: " + i + ":  " +
                    baseFeatStor.formation[i].getHomePosition().toString());
            System.out.println("BA Player " + i + ":  " +
                    baseFeatStor.formation[i].getBallAttraction().toString());
        }
        System.out.println("\n\nm_lrX.m_numPoints\n");
        System.out.println(baseFeatStor.formation[1].m_lrX.m_numPoints);
        try {
            System.out.println(baseFeatStor.formation[1].getError());
        } catch (InsufficientDataException ide) {
            System.out.println("Insufficient data");
        }
    }

}
