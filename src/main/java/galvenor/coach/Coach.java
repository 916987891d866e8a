package galvenor.coach;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

import galvenor.ServerParams;
import galvenor.VecPosition;
import galvenor.WorldState;
import galvenor.comm.CoachCommandHandler;
import galvenor.comm.Connection;
import galvenor.comm.RCSSParser;

/**
 * A coach that sends the CLang messages read from a file, then watches the
 * game, scores the deserialized patterns against the opponent's observed
 * features and declares the detected patterns.
 */

public class Coach {

  /**
   * The loop also ends at this cycle even if the play mode never reaches 2.
   */
  int cyclesToAnalyze = 6000; // stop analyzing after this many cycles

  // Need these to use classes for the parser
  ServerParams SP;
  WorldState WS;
  CoachCommandHandler CMD;
  Connection C;
  RCSSParser parser;

  String teamName; // team name of trained team
  boolean launchMonitor;
  

  //---------------------------------
  //
  // Initialize pattern lists & arrays
  //
  //---------------------------------

  private static String patternListFile = null;

  private static Pattern[] patterns;
  /**
   * Static and set only by main, but read through the instance in mainLoop.
   */
  private static String clangFile;

  private ConditionsStorage onlineConditions = new ConditionsStorage();
  /**
   * Stays -1 until mainLoop reads the opponent side after the init reply has been parsed.
   */
  private static int sideBeingModeled = -1;
  private FeatureCollector onlineCollector;
  private ArrayList<FeaturesStorage> onlineFeatStorArray;

  // Keep track of cycles patterns are declared:
  int[] pattDecCycle = new int[6];
  /**
   * Entry i and pattDecCycle[i] describe the same declaration.
   */
  ArrayList<Pattern> pattDecOrder = new ArrayList<Pattern>();
  int patternsDec;
  boolean allPatsDec = false; // decides when to stop declaring patterns
  // (i.e. if "true", then don't declare anymore)

  // Set a variable for the number of patterns to be recognized:
  static int nPats = 0;
  /**
   * Lets getRatioXY name the pattern that lacked data.
   */
  String currPattName; // store each pattName for error if needed

  FormFix f;

  /**
   * Sets up the Coach Command Handler and Parser classes, passing them the
   * needed parameters.
   */
  public Coach(Connection conn, String teamName, boolean launchMonitor) {
    this.SP = new ServerParams();
    this.WS = new WorldState(this.SP);
    this.C = conn;
    this.CMD = new CoachCommandHandler(this.C, this.WS);
    this.parser = new RCSSParser(this.WS, this.SP);
    this.teamName = teamName;
    this.launchMonitor = launchMonitor;
  }

  /**
   * Keeps the coach running in a loop until the game ends.
   */
  public void mainLoop() {

    // First- send out the initialization string
    this.CMD.init(teamName, 9.0);

    // Allow connection to be set up:
    String str = this.C.receive();
    this.parser.analyzeMessage(str);
    // The side stays -1 unless the first reply was a successful init.
    if (this.WS.getOurSide() == -1) {
      System.err.println("Unable to init: " + str);
      System.exit(1);
    }

    try {
      BufferedReader r = new BufferedReader(new FileReader(this.clangFile));
      String line = null;

      while ( (line = r.readLine()) != null) {
        if (line.length() > 0 && line.charAt(0) == '(') {
          this.C.send(line);
          System.out.println("Sending: " + line);
        }
      }
      r.close();

      Thread.sleep(5000);
    }
    catch (Exception e) {
      System.err.println("Unable to send CLang: " + e);
      System.exit(1);
    }

    //---------------------------------------
    //-----DESERIALIZE PATTERNS HERE!------
    this.retrievePatterns();
    //--------------------------------------

    //To convert the ConditionStorage Object to an ArrayList<FeatureStorage>:
    onlineFeatStorArray = makeFeatStorArray(onlineConditions);

    // Determine which side the opponent is on
    sideBeingModeled = WS.getOppSide();
    f = new FormFix(sideBeingModeled);

    // This must come after the init reply is parsed, because it depends on the opponent side read
    // above.
    this.onlineCollector = new FeatureCollector(
                                this.sideBeingModeled, this.SP);
    this.CMD.eye(true); // now collect info using Player data

    // Starting at 0 means only strictly newer server times trigger processCycle, so it runs once
    // per cycle rather than once per message.
    int cycleTime = 0;
    // Loop until game end, analyzing each message
    do {
      str = this.C.receive();
      this.parser.analyzeMessage(str);

      if (this.WS.getTime() > cycleTime) {
        // We have just received a new message. It is time to process it, and
        // send commands to the server.
        cycleTime = this.WS.getTime();
        this.processCycle();
        // In synch mode the server expects done after each cycle's commands.
        if (this.SP.synch_mode == 1) {
          this.CMD.done();
        }
      }
      // Game is not over yet
    } while (this.WS.getPlayMode() != 2
             && this.WS.getTime() < this.cyclesToAnalyze);

    this.C.disconnect();
    System.out.println("Shutting down coach.");
    
    System.out.println("Pattern Scores: ");
    for(int i=0; i < patterns.length; i++) {
      System.out.println("Pattern "+patterns[i].patternName+": "+patterns[i].patternScore);
    }

    System.out.println("\n\n");
    System.out.println("Patterns declared at end of game: ");
    for(int i=0; i<patternsDec; i++) {
      System.out.println(pattDecOrder.get(i).patternName+" at cycle "+pattDecCycle[i]);
    }
    System.out.println("\n\n\n\n\n");
  }

  /**
   * Reads one base name per line of patternListFile, appends ".ser" and deserializes each Pattern
   * into the static array. It exits if the list is missing or unreadable, or if a slot ends up null
   * or no pattern loads.
   */
  private void retrievePatterns() {

    System.out.println("\n\nPlease wait while patterns deserialize\n\n");

    // Gather all the patterns:
    String patternFileNames = "";
    File nFile = null;

    // Check to see if a list already exists:
    if( new File(patternListFile).exists() ) {
      nFile = new File(patternListFile);
      try {
        // Use a buffered file reader to read in names:
        BufferedReader bfr = new BufferedReader(new FileReader(nFile));
        String inputLine = null;
        // Read in name from each line:
        while( (inputLine = bfr.readLine()) != null ) {
          // Add name to list:
          patternFileNames += inputLine+".ser\n";
        }
        bfr.close();
      } catch(IOException ex) {
        System.err.println(ex);
        System.exit(1);
      }
    } else {
      System.out.println(patternListFile+" does not exist in this directory.");
      System.exit(1);
    }

    //--------------
    //DESERIALIZE!
    FileInputStream fis = null;
    ObjectInputStream in = null;
    System.out.println("To be deserialized "+patternListFile+". patternFileNames:\n"+patternFileNames);
    String[] patternNames = patternFileNames.split("\n");
    patterns = new Pattern[patternNames.length]; //set array size equal to pattern list size

    // Counts failed loads so that later patterns shift down and stay contiguous in the array.
    int patFilesSub=0;

    for(int i=0; i<patternNames.length; i++) {
      try {
        fis = new FileInputStream(patternNames[i]);
        in = new ObjectInputStream(fis);
        patterns[i-patFilesSub] = (Pattern)in.readObject();
        System.out.println("Deserialized "+patterns[i-patFilesSub].patternName+".");
      }
      catch(IOException ex) {
        System.out.println("-----------------------------------------------");
        System.out.println("Pattern "+patternNames[i]+" not found. " +
                           "It will not be considered as a possible choice.\n");
        System.out.println("-----------------------------------------------");
        ex.printStackTrace();
        patternNames[i] = "Missing Pattern";
        patFilesSub++;

        // Shrink the pattern array by one for the missing file
        Pattern[] buildPatterns = new Pattern[patterns.length-1];
        for(int j=0; j<buildPatterns.length; j++) {
          buildPatterns[j] = patterns[j];
        }
        patterns = buildPatterns;

      }
      catch(ClassNotFoundException c) { //for readObject()
        c.printStackTrace();
        patternNames[i] = null;
      }
      finally{ //close the streams
        try{
          in.close();
          fis.close();
        }
        catch(IOException io){
          io.printStackTrace();
        }
        catch(NullPointerException np){
          np.printStackTrace();
          System.out.println("HERE IS THE ERROR!");
        }
      }
    }
    // A ClassNotFoundException leaves its slot unfilled without shrinking the array, so a null
    // slot means some entry did not load; an empty array means none did.
    if(patterns.length == 0 || Arrays.asList(patterns).contains(null)) { //isUninitialized condition
      System.out.println("\n\nError! Number of patterns does not match size of pattern array\n\n");
      System.exit(1);
    }

    System.out.println("\n\npatternNames: ");
    for(int i=0; i<patterns.length; i++) {
        System.out.println(patterns[i].patternName);
    }
    System.out.println("\n                   --Ready for Kickoff--\n\n");

  }

  /**
   * The result always holds exactly one element, so every Pattern's base, pattern and weight lists
   * must also have size 1, or getAPatternScore exits.
   */
  private ArrayList<FeaturesStorage> makeFeatStorArray(ConditionsStorage cond) {
    /*
     This method creates one ArrayList<FeaturesStorage> by adding a FeaturesStorage object
     to the ArrayList array for each corresponding condition required for the pattern.
     Finally, the new ArrayList<FeaturesStorage> is returned.
     */
    ArrayList<FeaturesStorage> buildArray = new ArrayList<FeaturesStorage>();
    // This is the same object the collector fills each cycle, so scoring sees the features
    // gathered so far.
    buildArray.add(cond.trueFeatures);
    return buildArray;
  }

  /**
   * Processes each new cycle of the game, collecting the online features and
   * scoring and declaring patterns at cycles 800 and 2500.
   */
  private void processCycle() {
    // The list wraps onlineConditions.trueFeatures, the same object held in onlineFeatStorArray.
    this.onlineCollector.processCycle(WS, featuresStorageLinkedList());
    int cycle = this.WS.getTime();

    // check timer if its time to try to declare patterns:
    if(cycle==800 || cycle==2500) {
      getAllPatternScores();
      rankAndDeclarePatterns(cycle);
    } // time if statement

  } // processCycle method

  // Returns a linked list of FeaturesStorage objects.
  // This is needed for feature collecting.
  private LinkedList<FeaturesStorage> featuresStorageLinkedList() {
    LinkedList<FeaturesStorage> a = new LinkedList<FeaturesStorage>();
    a.add(onlineConditions.trueFeatures);
    return a;
  }

  //computes the total error for each pattern
  private void getAllPatternScores() {
  	// Scores are written onto the static Pattern objects, which rankAndDeclarePatterns then sorts.
  	for(int i=0; i<patterns.length; i++) {
          currPattName = patterns[i].patternName;
  		patterns[i].patternScore = getAPatternScore(patterns[i]);
    }
  }

  private double getAPatternScore(Pattern p) {
    double totalError = 0.0;

  	// All four lists are indexed in parallel below, so any length mismatch ends the process.
  	if(p.baseFeatStorArray.size()!=p.patternFeatStorArray.size()
                || p.patternFeatStorArray.size()!=p.weightStorArray.size()
                || p.weightStorArray.size()!=onlineFeatStorArray.size()) {
            System.out.println("Base, Pattern, Online, and Weight ArrayLists do not all have same # FeatureStorage/WeightStorage objects.");
            System.out.println("Base: "+p.baseFeatStorArray.size());
            System.out.println("Pattern: "+p.patternFeatStorArray.size());
            System.out.println("Online: "+onlineFeatStorArray.size());
            System.out.println("Weight: "+p.weightStorArray.size());
            System.exit(1);
  	}

    System.out.println("Scoring " + p.patternName);

    int numFeatures = p.size();
  	for(int i=0; i<numFeatures; i++) {
      FeaturesStorage bF = p.baseFeatStorArray.get(i);
      FeaturesStorage pF = p.patternFeatStorArray.get(i);
      WeightStorage wS = p.weightStorArray.get(i);
      FeaturesStorage oF = onlineFeatStorArray.get(i);

      oF.calcPassPerc(); // need to calculate these features every cycle
      oF.calcKickDPerc(); // that you are going to score that function

            totalError += getFeatStorScore(bF, pF, wS, oF, p.pattTotFWt);
    }

    return totalError;
  }

  private double getFeatStorScore(FeaturesStorage bF, FeaturesStorage pF,
                                   WeightStorage wS, FeaturesStorage oF, double pattTotFWt) {

    double score=0;

    // getRatioXY() may give -1000 if there is not enough data.
    // o is Online. Get Formation error, even for ball positions not recorded
    for(int f=0; f<bF.formation.length; f++) {
      // formation[f] and ballPositions.get(f) must refer to the same slot in both storages.
      double oFBFRatio = getRatioXY(bF.formation[f], oF.formation[f], bF.ballPositions.get(f), oF.ballPositions.get(f));
      double oFPFRatio = getRatioXY(pF.formation[f], oF.formation[f], pF.ballPositions.get(f), oF.ballPositions.get(f));

      // A ratio of 1 means the cross errors equal the models' own errors, so subtracting 1 leaves
      // the excess. With excesses 0.5 (base) and 1.5 (pattern), ratioFormError = 0.5/2.0 = 0.25.
      double oFBFError = oFBFRatio - 1;
      double oFPFError = oFPFRatio - 1;
      double ratioFormError;
      // Guards the division when the two excesses cancel or are both zero.
      if(oFBFError + oFPFError == 0) {
        ratioFormError = 0;
      } else {
        ratioFormError = oFBFError / (oFBFError + oFPFError);
      }
      // Weights are rescaled so they sum to 100. For example, pattTotFWt = 50 doubles each weight.
      score += ratioFormError*wS.formationError[f]*(100/pattTotFWt);

    } // formError for loop

    return score;
  } // getFeatStorScore() method


  private double getRatioXY(BallAttractionModel base, BallAttractionModel online, ArrayList<VecPosition> bBallPos, ArrayList<VecPosition> oBallPos) {
      // Ratio of the cross errors (each model on the other's data) to the models' own errors
      double ratioXY;
      try{
          double baseError = base.getError();
          double onlineError = online.getError();
          // For example, own errors of 2 and 3 with cross errors of 6 and 9 give 15/5 = 3. If both
          // own errors are 0, double division yields Infinity or NaN.
          ratioXY = (base.getError(oBallPos, online.playerPositionsList)+online.getError(bBallPos, base.playerPositionsList))
              /(baseError+onlineError);
      } catch (InsufficientDataException e) {
          System.out.println("Insufficient data in "+currPattName);
          // This sentinel becomes an excess of -1001 in getFeatStorScore.
          ratioXY = -1000;
      }
      
      return ratioXY;
  } // getRatioXY() method

  private void rankAndDeclarePatterns(int cycle) {

    System.out.println("Cycle: "+cycle);

    // Comparison:
    Arrays.sort(patterns);

    boolean anyScoreNegative = false;
    for(int i=0; i<patterns.length; i++) {
      // Zero, negative and NaN scores all fail this test, and any one of them blocks every
      // declaration this cycle.
      if(!(patterns[i].patternScore>0.0)) {
        anyScoreNegative=true;
      }
    }

    // At cycle 800, up to the last two entries of the sorted array are declared.
    if(cycle==800 && (!anyScoreNegative) && !allPatsDec) {
      for(int i=1; (patternsDec<nPats) && (i<=2) && (i<=patterns.length); i++) {
        sayPattern(patterns[patterns.length-i]); // declare i if statement is true
        pattDecOrder.add(patterns[patterns.length-i]);
        patternsDec++;
        pattDecCycle[i-1] = cycle;
      }
    }

    if((cycle>=2500) && (!anyScoreNegative) && !allPatsDec) {
      for(int i=1; (patternsDec<nPats) && (i<=patterns.length); i++) {
        // Don't declare a pattern that is already declared
        if(pattDecOrder.contains(patterns[patterns.length-i])) {
          continue;
        }
        sayPattern(patterns[patterns.length-i]);
        pattDecOrder.add(patterns[patterns.length-i]);
        pattDecCycle[patternsDec] = cycle;
        patternsDec++;
      }
    }
    // The flag is set only when the count equals nPats exactly.
    if(patternsDec==nPats) {
      allPatsDec=true;
    }
    System.out.println("\nPattern Scores: \n");
    for(int i=0; i<patterns.length; i++) {
      System.out.println(patterns[i].patternName+": "+patterns[i].patternScore);
    }

    System.out.println("Patterns declared thus far: ");
    for(int i=0; i<patternsDec; i++) {
      System.out.println(pattDecOrder.get(i).patternName+" at cycle "+pattDecCycle[i]);
    }
    if(patternsDec==0) {
      System.out.println("None");
    }

  }

  /**
   * The name is sent inside a freeform CLang message as (pattern-detected <name>).
   */
  private void sayPattern(Pattern s) {
    // declare the detected pattern with a freeform CLang message
    this.CMD.say("(freeform \"(pattern-detected "+s.patternName+")\" )");

    System.out.println("Detected Pattern: "+s.patternName+"\n\n\n");
  }

  /**
   * Main method, takes commandline arguements.
   */
  public static void main(String args[]) {

    String host = "localhost";
    int port = 6002;
    boolean launchMonitor = false;
    String teamName = "Coachable";
    
    try {
      for(int i = 0; i < args.length; i+=2) {
        if (args[i].equals("-host")) {
          host = args[i+1];
        }
        else if (args[i].equals("-port")){
          port = Integer.parseInt(args[i + 1]);
        }
        else if (args[i].equals("-monitor")) {
          // The monitor is enabled only by the value "1".
          launchMonitor = args[i+1].equals("1");
        }
        else if (args[i].equals("-team")) {
          teamName = args[i+1];
        }
        else if (args[i].equals("-clang")) {
         clangFile = args[i+1];
        }
        else if (args[i].equals("-npats")) {
         nPats = Integer.parseInt(args[i+1]);
        }
        else {
          System.err.println("Unknown option: " + args[i]);
        }
      }
    }
    catch (Exception e) {
      System.err.println("Unable to parse commandline options: " + e);
      System.exit(1);
    }
    
    //Set with "patterns.list"
    patternListFile = "patterns.list"; // set this here! (static)

    // Without -npats the count stays 0, and the coach exits with status 0 before connecting.
    if (nPats == 0) {
      System.out.println(
          "-npats <int> required in command line");
      System.exit(0);
    }

  	Connection conn = new Connection(host, port);
    Coach coach = new Coach(conn, teamName, launchMonitor);
    
    coach.mainLoop();

  } //main()
} // Coach class
