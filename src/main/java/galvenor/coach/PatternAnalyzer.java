package galvenor.coach;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.LinkedList;
import java.util.Vector;

import galvenor.ServerParams;
import galvenor.WorldState;
import galvenor.gamelog.GameLog;

public class PatternAnalyzer {

  ServerParams SP;
  FeatureCollector baseCollector, patternCollector;
  private boolean baseRunning = false;
  private boolean patternRunning = false;
  public static int sideBeingModeled;
  private static int sideBeingControlled;
  //FeaturesStorage list for the current cycle
  private LinkedList<FeaturesStorage> currFeatStorList;
  /**
   * Two different ConditionsStorage objects, one containing the aggregate
   * features collected from the baseStrategy, and one, from the
   * patternStrategy.  Each ConditionsStorage object itself contains a
   * FeaturesStorage object, which is the "true" (non-contextual) features for
   * that set of Conditions
   */
  private ConditionsStorage baseConditions = new ConditionsStorage();
  private ConditionsStorage patternConditions = new ConditionsStorage();
  private WeightStorage trueWeights = new WeightStorage();


  FormFix formFix;
  private Pattern pattern = new Pattern(); // Pattern we're building

  // These contain all of the data from the game logs.
  private Vector<WorldState> baseStates, patternStates;

  private static String patternFilePrefix = null;
  int analyzeAttempts; // Number of previous analysis attempts

  /** This module is used to bring together the various submodules.
   *  Each instance will hold much of the gamelog data in its own personal
   *  collectors.
   *
   *  The submodules are swapped in and out as data is added to each instance.
   *
   *  @param baseFileName
   *  @param patternFileName
   *  @param File_Prefix
   *  @param attempts
   *
   */
  public PatternAnalyzer(String baseFileName, String patternFileName,
          String File_Prefix, int attempts) {
    SP = new ServerParams();
    baseStates = parseGameLog(baseFileName);
    patternStates = parseGameLog(patternFileName);

    patternFilePrefix = File_Prefix;
    analyzeAttempts = attempts;
  }

  /**
   * This adds each world state into a vector.
   * Takes in the String name of the gamelog file.
   */
  private Vector<WorldState> parseGameLog(String filename) {
    int currentCycle, previousCycle;
    Vector<WorldState> result = new Vector<WorldState>();
    WorldState currentState;
    GameLog gamelog;

    System.out.print("Parsing game log: " + filename);
    gamelog = new GameLog(filename);
    previousCycle = -1;
    currentState = new WorldState(SP);
    gamelog.setWorldState(currentState);

    // Parsing stops at play mode 2 or at the end of the log, so later cycles are never kept.
    while (currentState.getPlayMode() != 2
            && gamelog.readNext()) {
      currentCycle = currentState.getTime();
      // Only a cycle number greater than the last stored one is kept; repeated records for the
      // same cycle keep updating the state already stored.
      if (currentCycle > previousCycle) {
        result.add(currentState);
        // The stored state is left as it is, and the log fills a fresh copy, so entries in the
        // result never change after they are added.
        currentState = new WorldState(SP).copy(currentState);
        gamelog.setWorldState(currentState);
        if (currentState.getTime() % 200 == 0) {
          System.out.print(".");
        }
        previousCycle = currentCycle;
      }
    }

    System.out.println("...done");

    return result;

  } // End parseGameLog(String)

  // runs through the states in states; false when the side was not found, and a retry, if any
  // is left, has done the whole analysis in place of this one.
  private boolean playByPlay(Vector<WorldState> states) {
    // Find the side of team "Coachable"; if it isn't there, go with team "Pattern".
    try {
      // Cycle 100 is read so team names are set by then; a log with 100 or fewer kept states
      // throws here.
      sideBeingModeled = states.get(100).getSideFromTeamName("Coachable");
      if (sideBeingModeled == -1) {
        sideBeingModeled = states.get(100).getSideFromTeamName("Pattern");
      }
    } catch (ArrayIndexOutOfBoundsException e) {
      System.out.println("!!!!!PatternAnalyzer attempt " + ( analyzeAttempts + 1) + " failed!!!!!");
      // Up to three attempts in all (0, 1, 2); each retry rebuilds the analyzer from the prefix
      // file names and runs it.
      if (analyzeAttempts < 2) {

        System.out.println("Trying again.");

        String tempBaseName = patternFilePrefix + "-nopattern.rcg";
        String tempPatternName = patternFilePrefix + ".rcg";

        new PatternAnalyzer(tempBaseName,
                tempPatternName, patternFilePrefix, analyzeAttempts + 1).mainLoop();
      }
      return false;
    }

    System.out.println("\nsideBeingModeled: " + sideBeingModeled);
    // Reached only when state 100 was found above, so state 5 is there too.
    System.out.println("Side 0 TeamName: " + states.get(5).getTeamName(0));
    System.out.println("Side 1 TeamName: " + states.get(5).getTeamName(1) + "\n");

    formFix = new FormFix(sideBeingModeled); // FormFix constructor

    // baseRunning picks which collector and which ConditionsStorage get the data, so mainLoop must
    // set it before each pass.
    if (baseRunning) {
      baseCollector = new FeatureCollector(sideBeingModeled, SP);
    } else {
      patternCollector = new FeatureCollector(sideBeingModeled, SP);
    }


    for (WorldState currentState : states) {

      //Creates a LinkedList of type FeaturesStorage for a single
      //cycle.
      currFeatStorList = featuresStorageLinkedList(currentState);


      //running, we send currentState to the appropriate collector
      if (baseRunning) {
        baseCollector.processCycle(currentState, currFeatStorList);
      } else {
        patternCollector.processCycle(currentState, currFeatStorList);
      }

    }
    return true;
  } // end playByPlay

  /**
   * Return a LinkedList of type FeaturesStorage.
   * We need to add FeaturesStorage objects in a list so that we can use different "true" features
   * depending on whether we're listening to the base or pattern.
   * @param currentState
   */
  private LinkedList<FeaturesStorage> featuresStorageLinkedList(WorldState currentState) {

    ConditionsStorage tempCond =
            baseRunning ? baseConditions : patternConditions;

    LinkedList<FeaturesStorage> list =
            new LinkedList<FeaturesStorage>();
    // The list holds the same trueFeatures object each cycle, so collectors accumulate into the
    // running aggregate for the current log.
    list.add(tempCond.trueFeatures);


    return list;

  }// end featuresStorageLinkedList

  // Prints all of the features collected!
  private void printFinalFeatures() {
    FeaturesStorage tempFeats = baseConditions.trueFeatures;

    System.out.println("passMatrix");
    for (int i = 0; i < 11; i++) {
      System.out.println("");
      for (int j = 0; j < 22; j++) {
        System.out.print(tempFeats.passMatrix[i][j] + " ");
      }
    }
    System.out.println("\n\n");

    System.out.println("kickDirCount");
    for (int i = 0; i < 11; i++) {
      System.out.println("");
      for (int j = 0; j < 15; j++) {
        System.out.print(tempFeats.kickDirCount[i][j] + " ");
      }
      System.out.print(" -- " + tempFeats.totalKickCount[i]);
    }
    System.out.println("\n\n");

    System.out.println("formation\n");
    for (int i = 0; i < 11; i++) {

      // Index 0 to 10 assumes exactly 11 players on the modeled side.
      System.out.println("HP Player: " + i + ":  " + tempFeats.formation[i].getHomePosition().toString());

      System.out.println("BA Player " + i + ":  " + tempFeats.formation[i].getBallAttraction().toString());

    }
  }

  /**
   * This where the we calculate the Pattern's weights and aggregated features saved in the .ser file.
   */
  private void getFinalFeatsAndWeights() {

    // Just make some easier references as we go through to make code more
    // comprehensible

    ConditionsStorage b = baseConditions;  // Base Conditions
    ConditionsStorage p = patternConditions; // Pattern Conditions

    getFormationWeights(b.trueFeatures, p.trueFeatures, trueWeights);

    b.trueFeatures.calcPassPerc();
    // Percentages must be computed for both sides before the pass weights below read passPerc.
    p.trueFeatures.calcPassPerc();

    b.trueFeatures.calcKickDPerc();
    p.trueFeatures.calcKickDPerc();

    trueWeights.getPassWeights(b.trueFeatures, p.trueFeatures);
    trueWeights.getKickWeights(b.trueFeatures, p.trueFeatures);
  }

  /* Computes the formation error of each player from the own and cross formation errors */
  private void getFormationWeights(FeaturesStorage b, FeaturesStorage p,
          WeightStorage weights) {
    double baseError, patternError;  //Each formation's error on its own data
    double expError; // exponential error

    // Each player's weight compares base and pattern formations: each formation's error on its own
    // data is set against its error on the other log's ball and player positions.
    for (int i = 0; i <= 10; i++) {
      baseError = 0;
      patternError = 0;

      double errorDenominator = 0;
      double errorNumerator = 0;

      try {
        baseError = b.formation[i].getError();
        patternError = p.formation[i].getError();

        errorNumerator += b.formation[i].getError(p.ballPositions.get(i),
                p.formation[i].playerPositionsList);
        errorNumerator += p.formation[i].getError(b.ballPositions.get(i),
                b.formation[i].playerPositionsList);

        errorDenominator = baseError + patternError;

        // Example: own errors 2 and 3 with cross errors 4 and 6 give 10 / 5 - 1 = 1, so the cross
        // fit is twice as poor as the own fit.
        expError = errorNumerator / errorDenominator - 1.0;

      } catch (InsufficientDataException e) {
        // Not enough data; treat as no error.
        errorDenominator = 0;
        errorNumerator = 0;
        // Too little data makes expError 0, so the weight below comes out as 0.
        expError = 0;
      }

      //Formation error per player
      weights.formationError[i] = 1 - (Math.pow(Math.E, -(expError)));
    }

  }// end getFormationWeights







  /**
   * Adds the collected features and weights to the pattern.
   *
   */
  private void putFeatAndWeightsInPattern() {
    pattern.baseFeatStorArray.add(baseConditions.trueFeatures);
    pattern.patternFeatStorArray.add(patternConditions.trueFeatures);
    pattern.weightStorArray.add(trueWeights);
    // Run after the weights are added so the total covers the new entry.
    pattern.getPattTotWts();//Totals up weights for comparison across patterns
    pattern.patternName = patternFilePrefix;
  }

  // Serializes the pattern into <patternFilePrefix>.ser
  private void writePatternToFile() {

    FileOutputStream fos = null;
    ObjectOutputStream out = null;
    try {
      fos = new FileOutputStream(patternFilePrefix + ".ser");
      out = new ObjectOutputStream(fos);
      out.writeObject(pattern);
      System.out.println("Pattern serialized into " + patternFilePrefix + ".ser");

    } catch (IOException i) {
      i.printStackTrace();
    } finally {
      // Flushes and closes in finally so the stream is released even when writeObject fails;
      // errors are only printed, not rethrown.
      try {
        if (out != null) {
          out.flush();
          out.close();
        }
        if (fos != null) {
          fos.close();
        }
      } catch (IOException i) {
        i.printStackTrace();
      }
    }
  }


  /**
   * Runs the base and pattern game logs through the collectors, then
   * computes the weights and writes the pattern to file.
   *
   */
  public void mainLoop() {
    System.out.println("\n");
    System.out.println("Collecting data for " + patternFilePrefix + "-nopattern.rcg");
    baseRunning = true;
    // The base log must run first; both runs share the static sideBeingModeled, which each
    // playByPlay sets again.
    if (!playByPlay(baseStates)) { // states is a Vector of WorldState objects
      return;
    }
    baseRunning = false;

    System.out.println("Base Strategy finished\n");
    System.out.println("Collecting data for " + patternFilePrefix + ".rcg");
    patternRunning = true;
    if (!playByPlay(patternStates)) {
      return;
    }
    patternRunning = false;
    System.out.println("Pattern finished\n");

    // This as an aggregate function; it will go through and get weights that we can then save in the .ser file.
    getFinalFeatsAndWeights();

    // Adds all of the errors and features to pattern objects.
    putFeatAndWeightsInPattern();

    // Writes to file.
    writePatternToFile();
  } // End mainLoop()


  public static void main(String[] av) {
    String baseLogName = null;
    String patternLogName = null;
    String patternName = null;
    try {

      patternName = av[0];
      baseLogName = av[1];
      patternLogName = av[2];

    } catch (ArrayIndexOutOfBoundsException e) {
      System.out.println("Usage: java PatternAnalyzer <patternName> <base.rcg> <pattern.rcg> ");
      System.exit(1);
    }

    System.out.println("\n");
    /* The caller supplies the pattern name and the base and pattern
     * gamelogs.
     */
    PatternAnalyzer compare = new PatternAnalyzer(baseLogName, patternLogName, patternName, 0);


    compare.mainLoop(); // "Game on!"
  }// end main
} // end PatternAnalyzer
