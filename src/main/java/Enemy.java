/*
 * Runs one enemy each tick. While a scripted path is loaded it only replays per-frame offsets.
 * Otherwise decideAction picks a stage from the hero's distance, hit boxes, chance rolls and seven
 * cooldown counters, and chooseState turns that stage into a wanted direction. update then passes
 * the current state (data[3]) to a handler that moves, strikes or calls setState, and the handlers
 * change state only through setState, which restarts the timer, direction, animation and move
 * speed together. Strikes call takeHit on targets; this class's takeHit lowers stats[1] and sends
 * a dead enemy into state 12, whose handler pays the reward and finally sets flag 8192. initialize
 * must fill stats before update, decideAction or takeHit run.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Enemy state lives in data (data[3] state, data[8] and data[9] position, data[15] direction,
 * data[16] facing) and in the stats array built by initialize; the stage and direction are
 * recomputed every tick in update.
 */
public class Enemy extends Actor {
  
  /**
   * Indexed by state number (data[3]); startAnimation plays the first entry of the row. States 16
   * and 19 share animation 17, and states 25 and 26 share animation 24.
   */
  public static final short[][] stateAnimTable = {
    {0},
    {0},
    {1},
    {2},
    {3},
    {4},
    {5},
    {6},
    {7},
    {8},
    {9},
    new short[0],
    {11},
    {12},
    {13},
    {14},
    {17},
    {15},
    {16},
    {17},
    {18},
    new short[0],
    {20},
    {21},
    {22},
    {24},
    {24}
  };
  
/**
 * Stage chosen by decideAction each tick: 0 none, 1 to 8 and 9 to 16 carry the direction to the
 * hero, 17 leads to state 8, 18 to states 4 to 6, and 19 to state 24.
 */
private int stage;
/**
 * Set by chooseState when the wanted direction is the exact opposite of data[15]; handleChase and
 * handleFlee then fall back to state 1 instead of moving.
 */
private boolean blocked = false;
/**
 * Added to 4 to pick the attack state for stage 18; decideAction rolls it with
 * RandomUtil.randomInt(3), and setState resets it to 0 whenever state 1 is left.
 */
private int variant = 0;

/**
 * Commitment counters, where -1 means idle. A decideAction branch arms its own counter and sets
 * all the others to -1. While exactly one counter is above -1, its branch is taken again without
 * the hit-box test, counting down by one per tick.
 */
public int cooldownT = -1;
public int cooldownU = -1;
public int cooldownV = -1;
public int cooldownW = -1;
public int cooldownX = -1;
public int cooldownY = -1;
public int cooldownZ = -1;
/**
 * Counted up in update and reset to 0 by takeHit.
 */
public int idleTicks = 0;
/**
 * Static, so every enemy shares it; draw clears it once for the first enemy drawn in one of the
 * listed states.
 */
public static boolean firstDraw = true;

/**
 * Rows copied from AnimData.pathSets by updateWaypoints: [0] index into AnimData.frameOffsets, [1]
 * repeat count, [2] repeats done, [3] next frame pair, [4] animation passed to setAnimation.
 */
public short[][] waypoints;
/**
 * Number of completed loops of the whole path, compared with stats[22] in followPath.
 */
public int cycleCount = 0;
/**
 * Ticks spent in the T branch of decideAction since cooldownT was last armed.
 */
public int sweepCount = 0;
/**
 * Direction to the hero held by the V branch; refreshed only while cooldownV is above 10.
 */
public int aimDirection = -1;
/**
 * Set only when strikePlayer lands on the hero; update then skips advancing the frame for that
 * tick.
 */
public boolean attacking = false;


/**
 * Builds the 28-entry stats array from fixed data slots and puts every cooldown into the idle -1.
 */
public void initialize() {
  this.stats = new short[28];
  this.wantedDirection = this.data[15];
  this.wantedFacing = this.data[16];
  this.stats[5] = this.data[26];
  
  // God mode doubles the starting health in stats[1]. stats[2] is assigned again below, so only
  // stats[1] keeps this value.
  if ( Game.godMode ) {
    this.stats[1] = this.stats[2] = (short) ( 2 * this.data[25] );
  }
  else {
    this.stats[1] = this.stats[2] = this.data[25];
  }
  this.stats[2] = data[29];
  this.stats[3] = data[30];
  // stats[2] and stats[3] end as 600 and 200, the width and height of the U hit box that
  // decideAction centres on the enemy: for an enemy at (300, 100) the box spans x 0 to 600 and y 0
  // to 200, whatever data[29] and data[30] hold.
  this.stats[2] = 600;
  this.stats[3] = 200;
  this.stats[4] = data[31];
  // stats[5] ends as data[32], not data[26]. It is the attack power that takeHit subtracts from a
  // target's stats[1], and it is also the height of the T hit box in decideAction.
  this.stats[5] = data[32];
  this.stats[6] = data[33];
  this.stats[7] = data[34];
  this.stats[8] = data[35];
  this.stats[9] = data[36];
  this.stats[10] = data[37];
  this.stats[11] = data[38];
  this.stats[12] = data[39];
  this.stats[13] = data[40];
  // Chance values for the decideAction branches: stats[14] for U, 17 for T, 18 for X, 15 for W, 16
  // for V and 19 for Y; stats[20] is the follow-up roll in handleCharge.
  this.stats[14] = data[41];
  this.stats[17] = data[44];
  this.stats[18] = data[45];
  this.stats[15] = data[42];
  this.stats[16] = data[43];
  this.stats[27] = data[27];
  this.stats[19] = data[46];
  this.stats[20] = data[47];
  // stats[24] is the state entered when a path ends or none is loaded; stats[25] and stats[26] are
  // the item actor and the drop chance rolled in takeHit.
  this.stats[24] = data[48];
  this.stats[25] = data[21];
  this.stats[26] = data[22];
  this.cooldownT = -1;
  this.cooldownU = -1;
  this.cooldownV = -1;
  this.cooldownW = -1;
  this.cooldownX = -1;
  this.cooldownZ = -1;
  this.cooldownY = -1;

  // Attaches effect 31 from the shared effect sheet, with fixed arguments, each time the enemy is
  // initialized.
  addEffect(Game.effectSheet, (short) 31, 210, 35, 0, 0, false, (byte) 0, 100);
  
}
  
  /**
   * Reloading state rebuilds the path, so a restored enemy whose data[23] names a path set goes
   * back into path mode from its first waypoint.
   */
  public final void applyState(short[] packed) {
    super.applyState(packed);
    updateWaypoints();
  }
  
  /** Start Animation
   */
  public void startAnimation() {
    // State 100, the scripted walk, has no row in stateAnimTable, so it keeps whatever animation
    // is already playing.
    if ( this.data[3] == 100 ) { return; }
    try {
      // Rows 11 and 21 are empty, and a state past the table has no row, so the lookup throws for
      // those; the catch prints the trace and leaves the animation as it was.
      super.setAnimation(stateAnimTable[this.data[3]][0]);
      return;
    }
    catch (Exception e) {
      e.printStackTrace(); 
      return;
    }
  }

  /** Update
   */
  public boolean update() {
    // While stats[23] is 0 the enemy only follows its scripted path and no AI runs;
    // updateWaypoints, takeHit and state 10 set it to 1.
    if ( this.stats[23] == 0 ) {
      followPath();
      return false;
    }
    // Flag 16384 lets an enemy keep updating while the game is paused; it is set on death so that
    // the death states still play out.
    if ( hasFlag(16384) == false && isPaused() ) {
      return false;
    }
    // stateTimer counts ticks since the last setState; handleIdle, handleApproach and handleExpire
    // wait for it to pass 40, which first happens on the 41st tick.
    stateTimer += 1;
    idleTicks += 1;
    // decideAction must run before chooseState, because chooseState turns the stage chosen on this
    // tick into wantedDirection and blocked.
    decideAction();
    chooseState();
    
    // Sight is refreshed only on a tick that starts a new animation frame, not on every tick.
    if ( this.isActiveFrameStart() ) {
      updateSight();
    }
    // A hit landed on an earlier tick must not hold the animation in a state that never strikes.
    this.attacking = false;
    
    // Each state number runs one handler; states 11, 21 and 25 reach default and do nothing here.
    switch(this.data[3])
    {
      case 0:
        handleIdle();
        break;
      case 1:
        handleApproach();
        break;
      case 2:
        handleChase();
        break;
      case 3:
        handleFlee();
        break;
      case 4:
      case 5:
      case 6:
        handleAttackLock();
        break;
      case 7:
        handleHitReact();
        break;
      case 8:
        handleStun();
        break;
      case 9:
        handleCharge();
        break;
      case 10:
        handleDeath();
        break;
      case 12:
      case 26:
        handleSpecial();
        break;
      case 13:
        handleCower();
        break;
      case 14:
        handleRetreat();
        break;
      case 15:
        handleDodge();
        break;
      case 16:
        handleEvade();
        break;
      case 17:
      case 18:
        handleRecover();
        break;
      case 19:
        handleLunge();
        break;
      case 20:
        handleRangedAttack();
        break;
      case 22:
        handleTaunt();
        break;
      case 23:
        handleExpire();
        break;
      case 24:
        handleBulletShot();
        break;
      case 100:
        handleMove();
        break;
      default:
        break;
    }
    
    
    // The frame advances after the handler runs, so a strike that landed on this frame start keeps
    // the same frame for one more tick.
    if ( this.isActiveFrameStart() == true && this.attacking == false ) {
      this.animState[1] += this.getFrameStep();
    }
    
    // Only tile type 3 on layer 2 sets onSpecialTile, and the entry effect fires once; off those tiles
    // effect 6 is sent with 0 on every tick.
    if ( Game.map.tileAt((byte) 2, this.data[8], this.data[9]) == 3 ) {
      if ( this.onSpecialTile == false) {
        this.onSpecialTile = true;
        this.setEffect(0, Game.effectSheet, (short) 6, this.data[8], this.data[9], false, (byte)-1); 
      }
    }
    else {
      this.onSpecialTile = false;
      this.setEffect(0, Game.effectSheet, (short) 6, this.data[8], this.data[9], false, (byte)0); 
    }
    
    return false;   
    
  }
  
  
  /**
   * State 0 waits until the 41st tick, then hands over to state 1.
   */
  public final void handleIdle() {
    if ( this.stateTimer > 40 ) {
      this.setState((short) 1);
    }
  }
  
  /**
   * State 1 reacts to this tick's stage. Stage 0 waits 41 ticks, then goes to state 2 on a 70 in
   * 100 roll and to state 23 otherwise; stages 1 to 8 turn and then chase; 9 to 16 go to state 3;
   * 17, 18 and 19 lead to states 8, 4 + variant and 24.
   */
  public final void handleApproach() {
    switch ( this.stage ) {
      case 0:
      {
        if ( this.stateTimer > 40 ) {
          if ( RandomUtil.chance(70, 100)) {
            this.setState((short) 2);
          }
          else {
            this.setState((short) 23);
          }
        }
        break;
      }
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      {
        // Turning and entering state 2 happen on separate ticks: a tick that still has to turn
        // stays in state 1.
        if ( this.data[15] != this.wantedDirection ) {
          this.applyFacing();
          this.applyDirection();
        }
        else { this.setState((short) 2); }
        break;
      }
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      {
        this.setState((short) 3);
        break;
      }
      case 17:
      {
        this.setState((short) 8);
        break;
      }
      case 18:
      {
        // variant is read here, before setState runs, because leaving state 1 resets variant to 0
        // inside setState.
        this.setState((short)(4 + this.variant));
        break;
      }
      case 19:
      {
        this.setState((short) 24);
        break;
      }
    }
  }
  
  /**
   * With data[23] naming a path set, the set is copied into waypoints and path mode is entered
   * (stats[23] = 0). With data[23] == -1 the path is skipped and the AI starts in state stats[24].
   */
  public void updateWaypoints() {
    if ( this.data[23] != -1 ) {
      short[][][] pathSets = AnimData.pathSets;
      // Each row gets five slots; the repeat counter starts at 0 and the frame index at 1, so
      // followPath begins at the second offset pair of each table.
      waypoints = new short[pathSets[this.data[23]].length][5];
      for ( int y = 0; y < waypoints.length; y++ ) {
        for ( int p = 0; p < waypoints[0].length; p++ ) {
          waypoints[y][0] = pathSets[this.data[23]][y][0];
          waypoints[y][1] = pathSets[this.data[23]][y][1];
          waypoints[y][2] = 0;
          waypoints[y][3] = 1;
          waypoints[y][4] = pathSets[this.data[23]][y][2];
        }
      }
      // The first waypoint's animation starts here; followPath starts each later one as it reaches
      // it.
      this.setAnimation(waypoints[0][4]);
      this.stats[23] = 0;
    }
    else {
      this.stats[23] = 1;
      this.setState(this.stats[24]);
    }
  }
  
  // 0 animation, 1 total frames, 2 cycle count, 3 current frame
  public final void followPath() {
   if ( this.stats[23] == 1 ) { return; }
    short[][] frameOffsets = AnimData.frameOffsets;
    short animIndex = this.waypoints[this.stats[21]][0];
    short frameIndex = this.waypoints[this.stats[21]][3];
    // The offset pair is added to the current position, so the tables hold per-frame steps, not
    // absolute points.
    int xx = this.data[8] + frameOffsets[animIndex][frameIndex*2];
    int yy = this.data[9] + frameOffsets[animIndex][frameIndex*2+1];
    // A position at or past an edge is pulled in by half a tile: with tileWidth 16, an x of 0 or
    // less becomes 8 and an x at or past maxX becomes maxX - 8.
    if ( xx <= 0 ) { xx = (Game.map.tileWidth>>1); }
    else if ( xx >= Game.map.maxX ) { xx = Game.map.maxX - (Game.map.tileWidth>>1); }
    if ( yy <= 0 ) { yy = (Game.map.tileHeight>>1); }
    else if ( yy >= Game.map.maxY ) { yy = Game.map.maxY - (Game.map.tileHeight>>1); }
    this.moveTo((short)xx, (short)yy);
    this.waypoints[this.stats[21]][3] += 1;
    // A table of 2n shorts holds n pairs; once the frame index reaches n, one repeat of this
    // waypoint is done.
    if ( this.waypoints[this.stats[21]][3] >= frameOffsets[this.waypoints[this.stats[21]][0]].length>>1 ) {
      this.waypoints[this.stats[21]][2] += 1;
      // The waypoint restarts at frame 1 until [2] reaches the count in [1]; a count of 0 or 1
      // gives a single pass.
      if ( this.waypoints[this.stats[21]][2] < this.waypoints[this.stats[21]][1] ) {
        this.waypoints[this.stats[21]][3] = 1;
        return;
      }
      this.stats[21] += 1;
      // The next waypoint's repeat counter restarts at 0; its frame index is still 1 from
      // updateWaypoints or from the loop reset below.
      if ( this.stats[21] < this.waypoints.length ) {
        this.waypoints[this.stats[21]][2] = 0;
        this.setAnimation(this.waypoints[this.stats[21]][4]);
      }
      else {
        // A stats[22] of -1 loops forever. Otherwise the path runs stats[22] times: with 3, the
        // first two ends find 3 > 1 and 3 > 2 and restart, and the third finds 3 > 3 false, so the
        // enemy leaves path mode into state stats[24].
        if ( this.stats[22] == -1 ) {
          this.stats[21] = 0;
          for ( int y = 0; y < this.waypoints.length; y++ ) {
            for ( int p = 0; p < this.waypoints[0].length; p++ ) {
              this.waypoints[y][2] = 0;
              this.waypoints[y][3] = 1;
            }
          }
        }
        else if ( this.stats[22] > cycleCount + 1 ) {
          this.stats[21] = 0;
          for ( int y = 0; y < this.waypoints.length; y++ ) {
            for ( int p = 0; p < this.waypoints[0].length; p++ ) {
              this.waypoints[y][2] = 0;
              this.waypoints[y][3] = 1;
            }
          }
          cycleCount++;
        }
        else {
          this.stats[23] = 1;
          this.setState(this.stats[24]);
        }
      }
    }
  }
  
  /**
   * State 2 moves along data[15] at speed stats[13] while the stage stays in 1 to 8, and drops
   * back to state 1 when blocked or when there is no stage.
   */
  public final void handleChase() {
    if ( this.blocked ) {
      this.setState((short) 1);
      return;
    }
    switch ( this.stage ) {
      case 0:
      {
        this.setState((short) 1);
        break;
      }
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      {
        // Turning and moving share one tick here, unlike in handleApproach.
        if ( this.data[15] != this.wantedDirection ) {
          this.applyFacing();
          this.applyDirection();
        }
        this.move(this.data[15], this.stats[13], this.stats[13]);
        break;
      }
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      {
        this.setState((short) 3);
        break;
      }
      case 17:
      {
        this.setState((short) 8);
        break;
      }
      case 18:
      {
        this.setState((short)(4 + this.variant));
        break;
      }
      case 19:
      {
        this.setState((short) 24);
        break;
      }
    }  
  }
  
  /**
   * State 3 moves for every stage from 1 to 16 alike. For stage 18 it goes to state 7, not to an
   * attack state.
   */
  public final void handleFlee() {
    if ( this.blocked ) {
      this.setState((short) 1);
      return;
    }
    switch ( this.stage ) {
      case 0:
      {
        this.setState((short) 1);
        break;
      }
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      {
        if ( this.data[15] != this.wantedDirection ) {
          this.applyFacing();
          this.applyDirection();
        }
        this.move(this.data[15], this.stats[13], this.stats[13]);
        break;
      }
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      {
        if ( this.data[15] != this.wantedDirection ) {
          this.applyFacing();
          this.applyDirection();
        }
        this.move(this.data[15], this.stats[13], this.stats[13]);
        break;
      }
      case 17:
      {
        this.setState((short) 8);
        break;
      }
      case 18:
      {
        this.setState((short) 7);
        break;
      }
      case 19:
      {
        this.setState((short) 24);
        break;
      }
    }  
  }
  
  /**
   * States 4 to 6 keep moving and strike the hero on each new frame. When the animation ends they
   * pick the next state from the stage, while stages 17 and 19 cut the attack at once.
   */
  public final void handleAttackLock() {
    // wantedDirection is forced to the facing on every tick, overriding what chooseState set for
    // states 4 and 5.
    this.wantedDirection = directionFromFacing(this.data[16]);
    this.applyDirection();
    this.move(this.data[15], this.stats[13], this.stats[13]);
    if ( this.isActiveFrameStart() ) {
      strikePlayer();
    }
    switch (this.stage) { 
      case 0:
      {
        if (this.isAnimationDone() == true) {
          this.setState((short) 1);
        }
        break;
      }
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      { 
        if ( this.isAnimationDone() == true ) {
          this.setState((short) 2);
        }
        if (this.data[15] != this.wantedDirection) {
          this.applyFacing();
          this.applyDirection();
        }
        break;
      }
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      { 
        if ( this.isAnimationDone() == true ) {
          this.setState((short) 3);
        }
        if (this.data[15] != this.wantedDirection) {
          this.applyFacing();
          this.applyDirection();
        }
        break;
      }
      case 17:
      {
        this.setState((short) 8);
        break;
      }
      case 18:
      {
        if ( this.isAnimationDone() == true ) {
          this.setState((short) 1);
        }
        break;
      }
      case 19:
      {
        this.setState((short) 24);
        break;
      }
    }
  }   
   
  /**
   * States 7 and 8 slide along data[15] and strike on new frames until the animation ends, then
   * return to state 1.
   */
  public final void handleHitReact() {
    if (this.isAnimationDone() == true) {
      this.setState((short) 1);
    }
    this.move(this.data[15], this.stats[13], this.stats[13]);
    if (this.isActiveFrameStart()) {
      strikePlayer();  
    }
  }
  
  /**
   * Runs the same steps as handleHitReact.
   */
  public final void handleStun() {
    if (this.isAnimationDone() == true) {
      this.setState((short) 1);
    }
    this.move(this.data[15], this.stats[13], this.stats[13]);
    if (this.isActiveFrameStart()) {
      strikePlayer();
    }
  }
  
  /**
   * State 9 turns toward the hero on every tick, with the direction converted to a facing and back
   * before it is applied.
   */
  public final void handleCharge() {
    this.wantedDirection = this.directionFromFacing(this.facingFromDirection(this.directionTo(Game.hero.data[8], Game.hero.data[9], 8)));
    this.applyDirection();
    // The stats[20] roll picks a follow-up, and the three 30 in 100 rolls are tried in order. With
    // stats[18] and stats[15] non-zero that gives 30% state 4, 21% state 5, 14.7% state 8 and
    // 34.3% no change, which leaves the enemy in state 9. A failed stats[20] roll returns to state
    // 1.
    if ( this.isAnimationDone() == true ) {
      if ( RandomUtil.chance(this.stats[20]) == true ) {
        
        if ( RandomUtil.chance(30, 100) == true && this.stats[18] != 0 ) {
          this.setState((short) 4);
        }
        else if ( RandomUtil.chance(30, 100) == true && this.stats[18] != 0 ) {
          this.setState((short) 5);
        }
        else if ( RandomUtil.chance(30, 100) == true && this.stats[15] != 0 ) {
          this.setState((short) 8);
        }
      }
      else {
        this.setState((short) 1);
      }
    }
    // Movement and the strike still run on a tick that changes state, using the speed that
    // setState just applied.
    this.move(this.data[15], this.stats[13], this.stats[13]);
    this.strikeAdjacent();
  }
  
  /**
   * State 10 holds for 31 ticks or until the hero's targetIndex is -1, then returns to state 1 and
   * puts the hero in state 0.
   */
  public final void handleDeath() {
    if ( this.stateTimer > 30 || Game.hero.targetIndex == -1 ) {
      this.setState((short) 1);
      this.setPlayerState((short) 0);
    }
  }
  
  public void handleSpecial() {
      // Reward and drop run only on the first tick of the state, because setState resets
      // stateTimer to 0 and update adds 1 before handlers run.
      if ( this.stateTimer == 1 ) {
       if ( this.data[14] != -1 ) {
          // Experience and money come from row data[14] of the GameData tables; a data[14] of -1
          // gives no reward.
          Game.hero.stats[32] += GameData.enemyExperience[this.data[14]][11];
          int money = GameData.enemyMoney[this.data[14]][2];
          Game.hero.stats[14] += money;
          if (money > 0) {
            Game.showNotice(0, money + "", 16579514, 6369797);
          }
        }
        // This drop rolls data[22] on actor data[21], the same values that initialize copied into
        // stats[26] and stats[25] for the roll in takeHit.
        if ( RandomUtil.chance(this.data[22]) == true  ) {
          Actor drop;
          if ( (drop = Game.getActor(this.data[21])) instanceof Item ) {
            // frees the last occupied actor slot
            for ( int i = Game.actors.length - 1; i >= 0; i-- ) {
              if ( Game.actors[i] == null ) {
                continue;
              }
              else {
                Game.actors[i] = null;
                i = -1;
              }
            }
            // The Item returned by pickUp is used from here on: type 48 takes its sprite from
            // weaponSprites and type 47 from shieldSprites, both at row it.data[14].
            Item it = (Item)Game.pickUp(drop, false);
            if ( it.data[0] == 48 ) {
              it.data[7] = GameData.weaponSprites[it.data[14]][0];
            }
            if ( it.data[0] == 47 ) {
              it.data[7] = GameData.shieldSprites[it.data[14]][0];
            }
            // The drop appears at the enemy's position.
            it.moveTo(this.data[8], this.data[9]);
          }
          
          
        }
      }
      
      if ( this.isAnimationDone() == true ) {
        this.isPaused();
        // Flag 8192 makes takeHit return false, stops the enemy being targetable or able to
        // attack, and hides its shadow and labels.
        this.setFlag(8192);
        this.clearFlag(16);
        this.clearFlag(8);
      }
      // Movement continues on every tick of states 12 and 26, also after the flags are set.
      this.move(this.data[15], this.stats[13], this.stats[13]);
    }
  
  /**
   * States 13 and 14 slide along data[15] until the animation ends, then return to state 1; they
   * do not strike.
   */
  public final void handleCower() {
    if ( this.isAnimationDone() == true ) {
      this.setState((short) 1);
    }
    this.move(this.data[15], this.stats[13], this.stats[13]);
  }
  
  public final void handleRetreat() {
    if ( this.isAnimationDone() == true ) {
      this.setState((short) 1);
    }
    this.move(this.data[15], this.stats[13], this.stats[13]);
  }
  
  /**
   * States 15 and 16 both strike everything adjacent on hit frames while sliding, and end in state
   * 22.
   */
  public final void handleDodge() {
    if ( this.isAnimationDone() == true ) {
      this.setState((short) 22);
    }
    this.strikeAdjacent();
    this.move(this.data[15], this.stats[13], this.stats[13]);
  }
  
  public final void handleEvade() {
    if ( this.isAnimationDone() == true ) {
      this.setState((short) 22);
    }
    this.strikeAdjacent();
    this.move(this.data[15], this.stats[13], this.stats[13]);
  }
  
  /**
   * States 17 and 18 end in state 10 and do not move.
   */
  public final void handleRecover() {
    if ( this.isAnimationDone() == true ) {
      this.setState((short) 10);
    }
  }
  
  /**
   * State 19 slides and ends in state 22 without striking.
   */
  public final void handleLunge() {
    if ( this.isAnimationDone() == true ) {
      this.setState((short) 22);
    }
    this.move(this.data[15], this.stats[13], this.stats[13]);
  }
  
  /**
   * State 20 holds off death: takeHit does not switch a dead enemy out of state 20, so the check
   * waits until the animation ends here, which then moves to state 26 with the pause-bypass flag
   * set.
   */
  public final void handleRangedAttack() {
    if ( this.isAnimationDone() == true ) {
      if ( this.stats[1] <= 0 ) {
        this.setState((short) 26);
        this.setFlag(16384); 
      }
      else { this.setState((short) 22); }
    }
    this.strikeAdjacent();
    this.move(this.data[15], this.stats[13], this.stats[13]);
  }
  
  public final void handleTaunt() {
    if ( this.isAnimationDone() == true ) {
      this.setState((short) 1);
    }
  }
  
  /**
   * State 23 idles until the 41st tick, then returns to state 1.
   */
  public final void handleExpire() {
    if (this.stateTimer > 40) {
      this.setState((short) 1);
    } 
  }
  
  /**
   * State 24 acts once per frame start. A non-negative data[24] shows a FloatText with that id at
   * the attack box's x, with a height equal to the gap between the box's y and the enemy's y; a
   * negative data[24] makes a melee strikePlayer instead.
   */
  public final void handleBulletShot() {
    if ( this.isActiveFrameStart() ) {
      if ( this.data[24] >= 0 ) {
        short xx = this.getAttackBox()[0];
        short yy = this.getAttackBox()[1];
        FloatText.show("Enemy " + this.data[1] + ": bulletID=" + this.data[24], this.data[24], this.data[16] == 0, 
            xx, this.data[9], Math.abs(yy - this.data[9]), this);
      }
      else { this.strikePlayer(); }
    }
    if ( this.isAnimationDone() == true ) {
      this.setState((short) 1);
    }
  }
  
  /**
   * State 100 walks to targetX, targetY.
   */
  public final void handleMove() {
    this.moveTowardTarget();
  }
  
  /**
   * Moves one axis at a time, closing x first and then y. Direction 1 is toward larger x, 0
   * smaller x, 3 larger y and 2 smaller y; at the target itself the default is 1.
   */
  public final void moveTowardTarget() {
    int direction = 1;
    if ( this.data[8] < this.targetX ) {
      direction = 1;
    }
    else if ( this.data[8] > this.targetX ) {
      direction = 0;
    }
    else if ( this.data[9] < this.targetY ) {
      direction = 3;
    }
    else if ( this.data[9] > this.targetY ) {
      direction = 2;
    }
    if ( direction != this.data[15] ) {
      setDirection((short)direction);
      this.wantedFacing = this.facingFromDirection((short)direction);
      this.applyFacing();
    }
    // move is called with both speeds 0, and a false return counts as a blocked step.
    if ( this.move(this.data[15], 0, 0) == false ) {
      this.blockedCount++;
    }
    // lastMoveX and lastMoveY come from the previous step; once a step has passed the goal, the position
    // snaps onto it.
    switch ( this.data[15] ) {
      case 0: {
        if ( this.lastMoveX < this.targetX ) {
          this.data[8] = this.targetX;
        }
        break;
      }
      case 1: {
        if ( this.lastMoveX > this.targetX ) {
          this.data[8] = this.targetX;
        }
        break;
      }
      case 2: {
        if (this.lastMoveY < this.targetY) {
          this.data[9] = this.targetY;
        }
        break;
      }
      case 3: {
        if (this.lastMoveY > this.targetY) {
          this.data[9] = this.targetY;
        }
        break;
      }
    }
    // Four blocked steps end the walk even away from the target; either way the enemy returns to
    // state 1 and turns to targetDir.
    if ( this.blockedCount >= 4 || (this.data[8] == this.targetX && this.data[9] == this.targetY) ) {
      this.setState((short) 1);
      this.setDirection(this.targetDir);
      this.wantedFacing = this.facingFromDirection(this.targetDir);
      this.applyFacing();
      if ( this.hasFlag(2048) ) {
        this.clearFlag(2048);
        // Flag 2048 marks a move counted in Actor.flaggedCount; clearing it here keeps the count
        // from being decremented twice.
        Actor.flaggedCount--;
      }
    }
  }
  
  public void draw(Graphics g, int anchorX, int anchorY) {
    Renderer rend = this.getRenderer();
    if ( rend == null ) {
      return;
    }
    // A data[16] of 1 draws the frame mirrored.
    rend.drawFrame(g, this.data[7], this.animState[0], anchorX, anchorY, this.data[16] == 1);
    // Effects, bars and icons are hidden once flag 8192 is set; the bars sit 50 and the icons 55
    // above the anchor.
    if (this.hasFlag(8192) == false) {
      this.drawEffects(g, anchorX, anchorY);
      this.drawBars(g, anchorX, anchorY - 50);
      this.drawIcons(g, anchorX, anchorY - 55);
    }
    // This block only clears the shared firstDraw flag. It does nothing when stats[2] is 5000 or
    // more in god mode; otherwise it needs stats[2] under 2500 or god mode, and one of states 9,
    // 12 to 18 or 20.
    if (this.stats[2] < 2500 || Game.godMode) {
      if (this.stats[2] >= 5000 && Game.godMode) {
        return;
      }
      if ((this.data[3] == 13 || this.data[3] == 14 || this.data[3] == 15 || this.data[3] == 16
          || this.data[3] == 9 || this.data[3] == 12 || this.data[3] == 17 || this.data[3] == 18
          || this.data[3] == 20) && firstDraw == true) {
        firstDraw = false;
      }
    }
  }
  
  
  @Override
  public byte[][] getTileData() { return null; }
  
  /**
   * An enemy is hittable only with flags 16 and 8 set and without 8192. States 12, 20, 22 and 26
   * are never hittable, and states 13 to 16 only while not busy; a stats[1] of exactly -1 also
   * refuses hits.
   */
  public boolean isHittable() {
    if ( stats != null ) {
      if ( stats[1] == -1 ) { return false; }
    }
    if (hasFlag(16) && hasFlag(8) && !hasFlag(8192) && data[3] != 12
        && (data[3] != 13 || !isBusy()) && (data[3] != 14 || !isBusy())
        && (data[3] != 15 || !isBusy()) && (data[3] != 16 || !isBusy())
        && data[3] != 22 && data[3] != 26 && data[3] != 20) {
      return true;
    }
    return false;
  }
  
  /**
   * Uses the same gate as isHittable, except that states 13 and 14 are grabbable even when busy,
   * 15 and 16 never are, and 20 and 26 are allowed.
   */
  @Override
  public boolean isGrabbable() {
    if ( stats != null ) {
      if ( stats[1] == -1 ) { return false; }
    }
    if (hasFlag(16) && hasFlag(8) && !hasFlag(8192) && data[3] != 12
        && data[3] != 15 && data[3] != 16 && data[3] != 22) {
      return true;
    }
    return false;
  }
  

  // sets wantedDirection for the chosen stage and marks the enemy blocked when it faces the opposite way
  public final void chooseState() {
    // States 6, 15 to 18 and 22 skip all of this, so wantedFacing, wantedDirection and blocked
    // keep their earlier values in those states.
    switch(this.data[3]) {
      case 6:
      case 15:
      case 16:
      case 17:
      case 18:
      case 22:
      {
        break;
      }
      default: {
        this.blocked = false;
        // wantedFacing is updated toward the hero on every tick for these states, whatever the stage.
        this.wantedFacing = this.facingFromDirection(directionTo(Game.hero.data[8], Game.hero.data[9], 8));
        // Stage pairs n and n+8 share one wantedDirection, so the direct stages 1 to 8 and the turned
        // stages 9 to 16 aim the same way.
        switch (this.stage) {
          // Stages 0 and 17 to 19 match no case, so the wantedDirection set by decideAction for
          // stages 17 and 19 survives. decideAction maps hero direction d to stage n or n+8 by the
          // same table, so this gives d back: a hero in direction 2 gives stage 1 or 9, and both
          // yield 2 here.
          case 1:
          case 9:
          {
            this.wantedDirection = 2;
            break;
          }
          case 2:
          case 10: {
            this.wantedDirection = 3;
            break;
          }
          case 3:
          case 11: {
            this.wantedDirection = 0;
            break;
          }  
          case 4:
          case 12: {
            this.wantedDirection = 1;
            break;
          }
          case 5:
          case 13: {
            this.wantedDirection = 4;
            break;
          }
          case 6:
          case 14: {
            this.wantedDirection = 5;
            break;
          }
          case 7:
          case 15: {
            this.wantedDirection = 6;
            break;
          }
          case 8:
          case 16: {
            this.wantedDirection = 7;
            break;
          }
        }
        // Blocked is set when the new wantedDirection is the opposite of data[15]: 2 against 3, 0 against
        // 1, 4 against 7, 5 against 6. handleChase and handleFlee then return to state 1 instead
        // of moving.
        if ( this.wantedDirection == 2 ) {
          if ( this.data[15] == 3 ) {
            this.blocked = true;
            return;
          }
        }
        if (this.wantedDirection == 3) {
          if (this.data[15] == 2) {
            this.blocked = true;
            return;
          }
        }
        if (this.wantedDirection == 0) {
          if (this.data[15] == 1) {
            this.blocked = true;
            return;
          }
        }
        if (this.wantedDirection == 1) {
          if (this.data[15] == 0) {
            this.blocked = true;
            return;
          }
        }
        if (this.wantedDirection == 4) {
          if (this.data[15] == 7) {
            this.blocked = true;
            return;
          }
        }
        if (this.wantedDirection == 7) {
          if (this.data[15] == 4) {
            this.blocked = true;
            return;
          }
        }
        if (this.wantedDirection == 5) {
          if (this.data[15] == 6) {
            this.blocked = true;
            return;
          }
        }
        if (this.wantedDirection == 6) {
          if (this.data[15] == 5) {
            this.blocked = true;
            return;
          }
        }
      }
    }
  }

  
  
  // picks the next behaviour stage from the hero's distance, the hit boxes in stats and the cooldown counters
  public final void decideAction() {
    // stage starts at 0 on each tick, so a branch that returns without setting it leaves the enemy
    // with no stage for that tick. This happens in the X branch when close and in the final else.
    this.stage = 0;
    // distance is RandomUtil.sqrt of the squared gap to the hero and yy the vertical gap; the
    // close-range test used below is distance <= 16 and yy <= 4.
    int distance = RandomUtil.sqrt(Math.abs((this.data[8] - Game.hero.data[8]) * (this.data[8] - Game.hero.data[8]) + (this.data[9] - Game.hero.data[9]) * (this.data[9] - Game.hero.data[9])));
    Math.abs(this.data[8] - Game.hero.data[8]);
    int yy = (Math.abs(this.data[9] - Game.hero.data[9]));
    
    // The arena test widens arenaBounds by 10 on the x sides only. Outside it the enemy arms
    // cooldownU and picks a stage from the direction to the hero: 80 in 100 a stage from 9 to 16,
    // then 16% a stage from 1 to 8, and 4% stage 18 with the variant left from earlier.
    if ( RandomUtil.inside(this.data[8], this.data[9], new short[]{(short)(Game.arenaBounds[0] - 10), Game.arenaBounds[1], (short)(Game.arenaBounds[2] + 10), Game.arenaBounds[3]}) == false ) {
      this.cooldownT = -1;
      this.cooldownV = -1;
      this.cooldownW = -1;
      this.cooldownX = -1;
      this.cooldownY = -1;
      this.cooldownZ = -1;
      if ( cooldownU <= -1 ) { this.cooldownU = 15; }
      else if ( cooldownU > -1 ) { this.cooldownU -= 1; }
      short angle = this.directionTo(Game.hero.data[8], Game.hero.data[9], 8);
      if ( RandomUtil.chance(80, 100) ) {
        
        if ( Game.map.isBlocked(this.data[8] + 16, this.data[9]) == true || Game.map.isBlocked(this.data[8] - 16, this.data[9]) == true ) {
          this.stage = 2;
        }
        switch (angle) {
          case 0: {
            this.stage = 11;
            break;
          }
          case 1: {
            this.stage = 12;
            break;
          }
          case 2: {
            this.stage = 9;
            break;
          }
          case 3: {
            this.stage = 10;
            break;
          }
          case 4: {
            this.stage = 13;
            break;
          }
          case 5: {
            this.stage = 14;
            break;
          }
          case 6: {
            this.stage = 15;
            break;
          }
          case 7: {
            this.stage = 16;
            break;
          }
        }
        return;
      }
      
      
      if ( RandomUtil.chance(80, 100) ) {
        switch (angle) {
          case 0: {
            this.stage = 3;
            break;
          }
          case 1: {
            this.stage = 4;
            break;
          }
          case 2: {
            this.stage = 1;
            break;
          }
          case 3: {
            this.stage = 2;
            break;
          }
          case 4: {
            this.stage = 5;
            break;
          }
          case 5: {
            this.stage = 6;
            break;
          }
          case 6: {
            this.stage = 7;
            break;
          }
          case 7: {
            this.stage = 8;
            break;
          }
        }
        return;
      }
      this.stage = 18;
      return;
    }
    else if (
        (this.cooldownU > -1 && this.cooldownT <= -1 && this.cooldownV <= -1
        && this.cooldownW <= -1 && this.cooldownX <= -1 
        && this.cooldownY <= -1 && this.cooldownZ <= -1 )
        || RandomUtil.overlaps(new short[]{(short)(Game.hero.data[8] - 5), (short)(Game.hero.data[9] - 20), (short)(Game.hero.data[8] + 5), Game.hero.data[9]}, 
          new short[]{(short)(this.data[8] - this.stats[2] / 2), (short)(this.data[9] - this.stats[3] / 2), 
          (short)(this.data[8] + this.stats[2] / 2), (short)(this.data[9] + this.stats[3] / 2)})
        && RandomUtil.chance(this.stats[14])
        && this.cooldownT <= -1 && this.cooldownV <= -1 && this.cooldownW <= -1 && this.cooldownX <= -1 
        && this.cooldownY <= -1 && this.cooldownZ <= -1 ) {
      // This is the U branch. Since && binds tighter than ||, its condition reads: sticky, or (box
      // overlap and chance and all other counters idle). The hero box is 10 wide and 20 tall above
      // the hero's data[9]; the enemy box is stats[2] by stats[3], centred on the enemy. Close to
      // the hero it switches to an attack, with cooldownX at 1.
      if ( distance <= 16 && yy <= 4 ) {
        this.cooldownU = -1;
        this.cooldownT = -1;
        this.cooldownV = -1;
        this.cooldownW = -1;
        this.cooldownZ = -1;
        this.cooldownY = -1;
        if ( cooldownX <= -1 ) { this.cooldownX = 1; }
        else if ( cooldownX > -1 ) { this.cooldownX -= 1; }
        this.stage = 18;
        // variant is rolled fresh whenever a branch commits to stage 18.
        this.variant = RandomUtil.randomInt(3);
        return;
      }
      this.cooldownT = -1;
      this.cooldownV = -1;
      this.cooldownW = -1;
      this.cooldownX = -1;
      this.cooldownY = -1;
      this.cooldownZ = -1;
      // Arming sets 15, and each later tick in the arena comes back here and counts down to -1:
      // values 15 to 0 give 16 more ticks, 17 including the arming tick.
      if ( cooldownU <= -1 ) { this.cooldownU = 15; }
      else if ( cooldownU > -1 ) { this.cooldownU -= 1; }
      short angle = this.directionTo(Game.hero.data[8], Game.hero.data[9], 8);
      switch (angle) {
        case 0: {
          this.stage = 3;
          break;
        }
        case 1: {
          this.stage = 4;
          break;
        }
        case 2: {
          this.stage = 1;
          break;
        }
        case 3: {
          this.stage = 2;
          break;
        }
        case 4: {
          this.stage = 5;
          break;
        }
        case 5: {
          this.stage = 6;
          break;
        }
        case 6: {
          this.stage = 7;
          break;
        }
        case 7: {
          this.stage = 8;
          break;
        }
      }
      return;
    }
    else if (
        (this.cooldownT > -1 && this.cooldownU <= -1 && this.cooldownV <= -1
        && this.cooldownW <= -1 && this.cooldownX <= -1 
        && this.cooldownY <= -1 && this.cooldownZ <= -1 )
        || RandomUtil.overlaps(new short[]{(short)(Game.hero.data[8] - 5), (short)(Game.hero.data[9] - 20), (short)(Game.hero.data[8] + 5), Game.hero.data[9]}, 
          new short[]{(short)(this.data[8] - this.stats[4] / 2), (short)(this.data[9] - this.stats[5] / 2), 
          (short)(this.data[8] + this.stats[4] / 2), (short)(this.data[9] + this.stats[5] / 2)})
        && RandomUtil.chance(this.stats[17])
        && this.cooldownU <= -1 && this.cooldownV <= -1 && this.cooldownW <= -1 && this.cooldownX <= -1 
        && this.cooldownY <= -1 && this.cooldownZ <= -1 ) {
      // This is the T branch, with box stats[4] by stats[5] and chance stats[17]. sweepCount
      // restarts when cooldownT is armed and grows by one on each tick spent here.
      this.cooldownU = -1;
      this.cooldownV = -1;
      this.cooldownW = -1;
      this.cooldownX = -1;
      this.cooldownZ = -1;
      this.cooldownY = -1;
      if ( cooldownT <= -1 ) { 
        this.sweepCount = 0;
        this.cooldownT = 15; 
      }
      else if ( cooldownT > -1 ) { this.cooldownT -= 1; }
      short angle = this.directionTo(Game.hero.data[8], Game.hero.data[9], 8);
      // The direction is bucketed by sectorOf before going through the same stage table the other
      // branches use.
      switch (this.sectorOf(angle)) {
        case 0: {
          this.stage = 3;
          break;
        }
        case 1: {
          this.stage = 4;
          break;
        }
        case 2: {
          this.stage = 1;
          break;
        }
        case 3: {
          this.stage = 2;
          break;
        }
        case 4: {
          this.stage = 5;
          break;
        }
        case 5: {
          this.stage = 6;
          break;
        }
        case 6: {
          this.stage = 7;
          break;
        }
        case 7: {
          this.stage = 8;
          break;
        }
      }
      this.sweepCount++;
      return;
    }
    else if (
        (this.cooldownX > -1 && this.cooldownT <= -1 && this.cooldownV <= -1
         && this.cooldownW <= -1 && this.cooldownU <= -1 
         && this.cooldownY <= -1 && this.cooldownZ <= -1 )
        || RandomUtil.overlaps(new short[]{(short)(Game.hero.data[8] - 5), (short)(Game.hero.data[9] - 20), (short)(Game.hero.data[8] + 5), Game.hero.data[9]}, 
          new short[]{(short)(this.data[8] - this.stats[6] / 2), (short)(this.data[9] - this.stats[7] / 2), 
          (short)(this.data[8] + this.stats[6] / 2), (short)(this.data[9] + this.stats[7] / 2)})
        && RandomUtil.chance(this.stats[18])
        && this.cooldownT <= -1 && this.cooldownV <= -1 && this.cooldownW <= -1 && this.cooldownU <= -1 
        && this.cooldownY <= -1 && this.cooldownZ <= -1 ) {
      // This is the X branch, with box stats[6] by stats[7] and chance stats[18]. Far from the
      // hero it commits to stage 18, with cooldownX at 5 and a new variant. Close to the hero it
      // hands over to the T branch by arming cooldownT, and leaves stage 0 for this tick.
      if ( ((distance > 16 || yy > 4)) ) {
        this.cooldownU = -1;
        this.cooldownT = -1;
        this.cooldownV = -1;
        this.cooldownW = -1;
        this.cooldownZ = -1;
        this.cooldownY = -1;
        if ( cooldownX <= -1 ) { this.cooldownX = 5; }
        else if (cooldownX > -1 ) { this.cooldownX -= 1; }
        this.stage = 18;
        this.variant = RandomUtil.randomInt(3);
        return;
      }
      this.cooldownU = -1;
      this.cooldownV = -1;
      this.cooldownW = -1;
      this.cooldownX = -1;
      this.cooldownZ = -1;
      this.cooldownY = -1;
      if ( cooldownT <= -1 ) { 
        this.sweepCount = 0;
        this.cooldownT = 15; 
        return;
      }
      else if ( cooldownT > -1 ) { this.cooldownT -= 1; }
      return;
    }
    else if (
        (this.cooldownW > -1 && this.cooldownT <= -1 && this.cooldownV <= -1
        && this.cooldownX <= -1 && this.cooldownU <= -1 
        && this.cooldownY <= -1 && this.cooldownZ <= -1 )
        || RandomUtil.overlaps(new short[]{(short)(Game.hero.data[8] - 5), (short)(Game.hero.data[9] - 20), (short)(Game.hero.data[8] + 5), Game.hero.data[9]}, 
          new short[]{(short)(this.data[8] - this.stats[8] / 2), (short)(this.data[9] - this.stats[9] / 2), 
          (short)(this.data[8] + this.stats[8] / 2), (short)(this.data[9] + this.stats[9] / 2)})
        && RandomUtil.chance(this.stats[15])
        && this.cooldownT <= -1 && this.cooldownV <= -1 && this.cooldownX <= -1 && this.cooldownU <= -1 
        && this.cooldownY <= -1 && this.cooldownZ <= -1 ) {
      // This is the W branch, with box stats[8] by stats[9] and chance stats[15], and it commits
      // to stage 17. wantedDirection is aimed at the hero only on the arming tick and is held
      // while cooldownW counts down from 5.
      this.cooldownU = -1;
      this.cooldownT = -1;
      this.cooldownV = -1;
      this.cooldownX = -1;
      this.cooldownZ = -1;
      this.cooldownY = -1;
      if ( cooldownW <= -1 ) { 
        this.wantedDirection = this.directionTo(Game.hero.data[8], Game.hero.data[9], 8);
        this.cooldownW = 5; 
      }
      else if ( cooldownW > -1 ) { this.cooldownW -= 1; }
      this.stage = 17;
      return;
    }
    else if (
        (this.cooldownV > -1 && this.cooldownT <= -1 && this.cooldownW <= -1
        && this.cooldownX <= -1 && this.cooldownU <= -1 
        && this.cooldownY <= -1 && this.cooldownZ <= -1 )
        || RandomUtil.overlaps(new short[]{(short)(Game.hero.data[8] - 5), (short)(Game.hero.data[9] - 20), (short)(Game.hero.data[8] + 5), Game.hero.data[9]}, 
          new short[]{(short)(this.data[8] - this.stats[10] / 2), (short)(this.data[9] - this.stats[11] / 2), 
          (short)(this.data[8] + this.stats[10] / 2), (short)(this.data[9] + this.stats[11] / 2)})
        && RandomUtil.chance(this.stats[16])
        && this.cooldownT <= -1 && this.cooldownW <= -1 && this.cooldownX <= -1 && this.cooldownU <= -1 
        && this.cooldownY <= -1 && this.cooldownZ <= -1 ) {
      // This is the V branch, with box stats[10] by stats[11] and chance stats[16]. Close to the
      // hero it switches to an attack, as the U branch does.
      if ( distance <= 16 && yy <= 4 ) {
        this.cooldownU = -1;
        this.cooldownT = -1;
        this.cooldownV = -1;
        this.cooldownW = -1;
        this.cooldownZ = -1;
        this.cooldownY = -1;
        if ( cooldownX <= -1 ) { this.cooldownX = 1; }
        else if (cooldownX > -1 ) { this.cooldownX -= 1; }
        this.stage = 18;
        this.variant = RandomUtil.randomInt(3);
        return;
      }
      this.cooldownU = -1;
      this.cooldownT = -1;
      this.cooldownX = -1;
      this.cooldownW = -1;
      this.cooldownZ = -1;
      this.cooldownY = -1;
      if ( cooldownV <= -1 ) { this.cooldownV = 15; }
      else if (cooldownV > -1 ) { this.cooldownV -= 1; }
      // aimDirection follows the hero only while cooldownV is 11 to 15, that is on the arming tick
      // and the four ticks after it; for the rest of the countdown the stage keeps the last aim.
      if ( this.cooldownV > 10 ) {
        this.aimDirection = this.directionTo(Game.hero.data[8], Game.hero.data[9], 8);
      }
      switch (this.aimDirection) {
        case 0:
        {
          this.stage = 11;
          break;
        }
        case 1: {
          this.stage = 12;
          break;
        }
        case 2: {
          this.stage = 9;
          break;
        }  
        case 3: {
          this.stage = 10;
          break;
        }
        case 4: {
          this.stage = 13;
          break;
        }
        case 5: {
          this.stage = 14;
          break;
        }
        case 6: {
          this.stage = 15;
          break;
        }
        case 7: {
          this.stage = 16;
          break;
        }
      }
      return;
    }
    else if (
        (this.cooldownY > -1 && this.cooldownT <= -1 && this.cooldownV <= -1
        && this.cooldownX <= -1 && this.cooldownU <= -1 
        && this.cooldownW <= -1 && this.cooldownZ <= -1 )
          || RandomUtil.overlaps(new short[]{(short)(Game.hero.data[8] - 5), (short)(Game.hero.data[9] - 20), (short)(Game.hero.data[8] + 5), Game.hero.data[9]}, 
            new short[]{(short)(this.data[8] - this.stats[12] / 2), (short)(this.data[9] - this.stats[13] / 2), 
            (short)(this.data[8] + this.stats[12] / 2), (short)(this.data[9] + this.stats[13] / 2)})
        && RandomUtil.chance(this.stats[19])
        && this.cooldownT <= -1 && this.cooldownV <= -1 && this.cooldownX <= -1 
        && this.cooldownU <= -1 && this.cooldownW <= -1 && this.cooldownZ <= -1) {
      // This is the Y branch, with box stats[12] by stats[13] and chance stats[19]. It commits to
      // stage 19 and aims wantedDirection at the hero again on every tick.
      this.cooldownU = -1;
      this.cooldownT = -1;
      this.cooldownV = -1;
      this.cooldownX = -1;
      this.cooldownZ = -1;
      this.cooldownW = -1;
      if ( cooldownY <= -1 ) { this.cooldownY = 5; }
      else if ( cooldownY > -1 ) { this.cooldownY -= 1; }
      this.wantedDirection = this.directionTo(Game.hero.data[8], Game.hero.data[9], 8);
      this.stage = 19;
      return;
    }
    else if ( distance > 16 || yy > 4 ) {
      // When the hero is far and no branch was taken, cooldownZ is set to 2. Every box test needs
      // cooldownZ at -1 and no branch resumes on it, so while the hero stays far, box tests fail
      // for the next three ticks.
      this.cooldownU = -1;
      this.cooldownT = -1;
      this.cooldownV = -1;
      this.cooldownX = -1;
      this.cooldownY = -1;
      this.cooldownW = -1;
      if ( cooldownZ <= -1 ) { this.cooldownZ = 2; }
      else if ( cooldownZ > -1 ) { this.cooldownZ -= 1; }
      this.stage = 0;
      return;
    }
    else {
      // When the hero is close and no branch was taken, cooldownT is armed, so the T branch takes
      // over from the next tick.
      this.cooldownU = -1;
      this.cooldownV = -1;
      this.cooldownW = -1;
      this.cooldownX = -1;
      this.cooldownZ = -1;
      this.cooldownY = -1;
      if ( cooldownT <= -1 ) { 
        this.sweepCount = 0;
        this.cooldownT = 15; 
        return;
      }
      if ( cooldownT > -1 ) { this.cooldownT -= 1; }
    }
  }
  
  /**
   * Every state change goes through here, so stateTimer, movement and animation always restart
   * together.
   */
  public void setState(short state) {
    // A request for state 13, 14 or 15 made while already in state 15 restarts state 15 instead.
    if ( (state == 13 || state == 14 || state == 15)
        && this.data[3] == 15 ) {
      state = 15;
    }
    this.prevState = this.data[3];
    this.data[3] = state;
    this.stateTimer = 0;
    this.applyFacing();
    this.applyDirection();
    // Leaving state 1 clears variant after handleApproach has already used it for 4 + variant.
    switch ( this.prevState ) {
      case 1: {
        this.variant = 0;
        break;
      }
      default: {
        break;
      }
    }
    switch(this.data[3]) {
      // Entering state 10 also ends path mode.
      case 10: {
        this.stats[23] = 1;
        break;
      }
      default: {
        break;
      }
    }
    // startAnimation must come after data[3] changes, because it looks the new state up in
    // stateAnimTable.
    this.startAnimation();
    // stats[13] is the speed passed to every move call, and it is also the height of the Y
    // hit box in decideAction, so both change with each state.
    this.stats[13] = (short)this.getMoveValue();
    // On a special tile the state change sends effect 6 again for states 1 and 2, and effect 7 for
    // every other state.
    if (this.onSpecialTile == true) {
      int alert = 0;
      switch ( this.data[3] ) {
        case 1:
        case 2: {
          alert = 1;
          break;
        }
        default: {
          break;
        }
      }
      if (alert != 0) {
        setEffect(0, Game.effectSheet, (short) 6, data[8], data[9], false, (byte)-1); 
      }
      else {
        setEffect(0, Game.effectSheet, (short) 7, data[8], data[9], false, (byte)-1); 
      }
    }
  }
  
  public final void setPlayerState(short state) {
    Game.hero.setState(state);
  }
  
  /**
   * Strikes the summoned actors in reach, then every other actor in reach
   */
  public void strikeAdjacent() {
    // Both checks must pass, so strikes happen only on a tick that starts a new frame which
    // isHitFrameStart also accepts.
    if ( this.isActiveFrameStart() == false ) { return; }
    if ( this.isHitFrameStart() == false ) { return; }
    Actor unit;
    // Summoned units take a knockback state of 13 plus getReactionValue; with stats[5] = 8 the special
    // passed is -3, and takeHit adds it to the attacker's power.
    for ( int i = 0; i < Game.summonCount; i++ ) {
      if ( (unit = Game.actors[Game.summon[i]]) == null ) { continue; }
      if ( unit == this ) { continue; }
      if ( this.isHostile(unit) == false ) { continue; }
      if ( unit.isSolid() == false ) { continue; }
      if ( unit.isHittable() == false ) { continue; }
      if ( RandomUtil.overlaps(this.getAttackBox(), unit.getBodyBox()) == false ) { continue; }
      // The unit's direction comes from facingTo with its x and this enemy's x, and it takes this
      // enemy's facing before its knockback state starts.
      unit.wantedDirection = this.facingTo(unit.data[8], this.data[8]);
      unit.wantedFacing = this.data[16];
      unit.setState((short)(13 + this.getReactionValue()));
      // The special is passed to the unit's own takeHit, which can treat it differently from
      // this class's version.
      unit.takeHit(this, (this.stats[5] - 5) * -1);
    }
    // After the summoned units, every actor listed in Game.actorIndices is checked as well.
    hitTargetsInRange();
  }

  /**
   * Hits with special 0, so in this class's takeHit the damage is the attacker's stats[5] alone.
   */
  private void hitTargetsInRange() {
    for ( int i = 0; i < Game.actorCount; i++ ) {
      Actor actor = Game.actors[Game.actorIndices[i]];
      if (actor == null) { continue; }
      if ( isHostile(actor) == false ) { continue; }
      if ( actor.isHittable() == false ) { continue; }
      if ( RandomUtil.overlaps(getAttackBox(), actor.getBodyBox()) ) {
        actor.takeHit(this, 0);
      }
    }
  }
  
  public void strikePlayer() {
    if ( this.isActiveFrameStart() == false ) { return; }
    if ( this.isHitFrameStart() == false ) { return; }
    // attacking is cleared on each strike frame and set again only when the hero is hit.
    this.attacking = false;
    if ( Game.hero != null && Game.hero.isHittable() && this.isHostile(Game.hero) && RandomUtil.overlaps(this.getAttackBox(), Game.hero.getBodyBox()) == true ) {
      Game.hero.wantedDirection = this.facingTo(Game.hero.data[8], this.data[8]);
      Game.hero.wantedFacing = facingTowards(this.data[16]);
      Game.hero.setState((short)(23 + this.getReactionValue()));
      // The hit level of the current frame sets the special passed on as (level - 1) * 20: level 1
      // gives 0, and level 3 gives 40 and also shakes the screen.
      int mult = Game.renderers[this.data[6]].getHitLevel(this.data[7], this.animState[0]);
      Game.hero.takeHit(this, (mult - 1) * 20);
      if ( mult > 2 ) { Game.shakeScreen(1, 400); }
      this.attacking = true;
    }
    // Other hostile actors inside the attack box are hit too, whether or not the hero was.
    hitTargetsInRange();
  }
  

  /**
   * Returns false only once flag 8192 is set; otherwise it applies the damage and returns true.
   */
  public boolean takeHit(Actor performer, int special) {
    if (this.hasFlag(8192) == true) { return false; }
    // Any hit ends path mode, so the AI takes over on the next update.
    if (this.stats[23] == 0) {
      this.stats[23] = 1;
    }
    // Damage is the attacker's stats[5] plus special: power 12 with special -3 removes 9.
    this.stats[1] -= performer.stats[5]  + special;
    BattleStats.damaged = true;
    // Reaching 0 or below counts a kill, rolls drop chance stats[26] on actor stats[25], and
    // switches to state 12 with the pause-bypass flag; in state 20 the switch waits for
    // handleRangedAttack.
    if ( this.stats[1] <= 0 ) {
      BattleStats.killCount++;
      Actor drop;
      if ( RandomUtil.chance(this.stats[26]) == true  
          && ((drop = Game.getActor(this.stats[25])) instanceof Item) ) {
        Item it = (Item)Game.pickUp(drop, false);
        it.moveTo(this.data[8], this.data[9]);
      }
      if ( this.data[3] != 20 ) {
        this.setState((short) 12);
        this.setFlag(16384);
      }
    }
    // idleTicks restarts on every hit, fatal or not.
    this.idleTicks = 0;
    if ( this.stats[1] <= 0 ) {
      if ( this.data[3] != 12
          && this.data[3] != 17
          && this.data[3] != 18
          && this.data[3] != 20) {
        this.setState((short) 15);
      }
    }
    return true;
  }
    
  /**
   * Direction from this enemy to the point, using the point's coordinates minus this enemy's
   * position.
   */
  public final short directionTo(int x, int y, int max)
  {
    return getDirection(x - this.data[8], y - this.data[9], max);
  }
  
  public final byte sectorOf(int direction) {
    return Actor.sectorFor(direction);
  }
  
  
  // buckets the value from RandomUtil.angle into one of eight directions
  public static final short getDirection(int dx, int dy, int maxDirection)
  {
    // The buckets are 32 wide: (16,48] gives 7, (48,80] 3, (80,112] 6, (112,144] 0, (144,176] 4,
    // (176,208] 2 and (208,240] 5, and any value at or below 16 or above 240 gives 1. A value of
    // 100, for example, gives 6. Only maxDirection 8 is handled, and any other returns -1.
    int value = RandomUtil.angle(dx, dy);
    switch(maxDirection)
    {
      case 8:
      {
      
        if( 16 < value && value <= (16+16+16)) {
          return 7;
        }
        if( (16+16+16) < value && value <= (80)) {
          return 3;
        }
        if( (80) < value && value <= (112)) {
          return 6;
        }
        if( (112) < value && value <= (144)) {
          return 0;
        }
        if( (144) < value && value <= (176)) {
          return 4;
        }
        if( (176) < value && value <= (208)) {
          return 2;
        }
        if( (208) < value && value <= (240)) {
          return 5;
        }
        return 1;
      }
    }
    return -1;
  }
  
}
