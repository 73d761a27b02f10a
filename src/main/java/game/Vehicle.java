/*
 * Keeps the vehicles and other road objects of a driving scene in one doubly linked list sorted by
 * ascending y, with the static player as the anchor next to which new entries are spliced. Each
 * frame, updateNearby steps the entries within 204 units of the player and lets moving ones
 * resolve overlaps through checkCollisions and interact. It then re-sorts the list with
 * insertSorted. drawLayer walks the list back through prev to draw one layer at a time. The type
 * picks the behaviour: 1 is the player, 2 an enemy car, and 3 to 6 objects drawn as a badge, star,
 * heart and roadside tile, each with its own size, motion and crash effect. On screen, a larger
 * world x lies further left, which is why the overlap and angle math negates positions.
 */
package game;

final class Vehicle
{
    private Vehicle prev;
    public Vehicle next;
    public int type;
    /**
     * World coordinates; getScreenX subtracts x from originX and getScreenY subtracts y from
     * originY, so larger values move left and up on screen.
     */
    public int x, y;
    /**
     * The player's speed as read by forwardStep; an enemy's speed from 0 to 5; for type 4, the
     * speed along the heading kept in accelX.
     */
    public int velocity;
    /**
     * Per-frame push on an enemy after a crash, decaying by 1 toward zero each update; for type 4,
     * accelX is instead the heading angle.
     */
    private int accelX;
    private int accelY;
    /**
     * Latched on first contact so each score penalty is charged once per object; for enemies it
     * also stops acceleration.
     */
    public boolean collided;
    public boolean movingForward;
    /**
     * Result of the enemy's look-ahead probe in update.
     */
    private boolean blocked;
    static boolean offRoad;
    public static int steer;
    public static int targetSteer;
    public static int targetCameraX;
    public static int originX, originY;
    static int lateralFixed;
    static int targetCameraY;
    /**
     * Set whenever the player hits an enemy car.
     */
    static boolean holdLateral;
    public static boolean braking;
    public static boolean reversing;
    /**
     * Cleared when the player hits an enemy car or a heart; while false, update applies coasting
     * friction every frame.
     */
    public static boolean reversed;
    /**
     * resetCar, addVehicle, detachAllButPlayer and updateNearby dereference this without a null
     * check, so it must be set before they run.
     */
    public static Vehicle player;

    /**
     * Resets the player to x 0, y 50 at rest and recentres the view on it; with detachOthers every
     * other vehicle is detached first.
     */
    public static void resetCar(boolean detachOthers)
    {
        //optionally unlink every other vehicle first
        if(detachOthers) detachAllButPlayer();
        
        steer = 0;

        player.x = 0;
        player.y = 50; player.velocity = 0;

        //compute our origin from the center of our player
        originX = (((player.x-(player.getWidth()>>1))<<8)/62)*22>>9;
        originY = player.y;
        
        lateralFixed = 0;
        // The camera target sits 102 past the player's y, the same offset getScreenY adds.
        targetCameraY = 102+player.y;
    }

    /**
     * Turns player velocity into a per-frame y step. Velocity becomes an angle at 90/40, sinScaled
     * maps the angle to at most max, a reverse step is halved by an arithmetic shift, and the
     * result is scaled by 18/12.
     */
    private static int forwardStep()
    {
        // Velocity 40 gives angle 90, and a step of 10 from sinScaled becomes 10*18/12 = 15.
        int angle = (player.velocity*90/40);
        int max=8;
        // Player layer 1 allows 9, layer 0 allows 10, and any other layer 8.
        switch(GameEngine.player.layer)
        {
        case 1: max = 9; break;
        case 0: max = 10; break;
        }
        
        int step = GameEngine.sinScaled(angle, max);

        if(player.velocity < 0) //reverse direction
            step >>= 1;

        // When the step rounds to zero, any nonzero velocity still moves one unit in its own
        // direction.
        if(step == 0)
        {
             if(player.velocity < 0)
                 return -1;
             if(player.velocity > 0)
                 return 1;
             return 0;
        }
        return step*18/12;
    }
    
    public static void detachAllButPlayer()
    {
        // unlink clears both links, so the following vehicle is saved before each call; each
        // unlink also patches the player's links, leaving it alone in the list.
        Vehicle v = player.next;
        while(v != null)
        {
            Vehicle following = v.next;
            v.unlink();
            v = following;
        }
        v = player.prev;
        while(v != null)
        {
            Vehicle preceding = v.prev;
            v.unlink();
            v = preceding;
        }
    }

    public Vehicle(int type)
    {
        this.type = type;
    }

    public static void addVehicle(Vehicle vehicle)
    {
       // Splices the vehicle right after the player, then insertSorted moves it to its place by y.
       if(player.next != null)
       {
           player.next.prev = vehicle;
           vehicle.next = player.next;
       }
       player.next = vehicle;
       vehicle.prev = player;
       
       vehicle.insertSorted();
    }

    public static void updateNearby()
    {
        // Ahead of the player: the first vehicle more than 204 beyond it is still updated before
        // the loop stops.
        Vehicle v = player.next;
        for(; v != null; v = v.next)
        {
            v.update();
            if(v.isMoving())
                v.checkCollisions(true);
            if(v.y - player.y > 204)
                break;
        }

        // Behind: the player and earlier vehicles are updated until one lies more than 204 below
        // the player, and that one is updated too, so v ends on the lowest updated vehicle.
        v = player;
        do
        {
            v.update();
            if(v.isMoving())
                v.checkCollisions(true);
            if(v.prev == null)
                break;
            v = v.prev;
        } while(player.y - v.y <= 204);

        //re-sort everything from the last updated vehicle on
        Vehicle following;
        // Sorting waits until the walks above are done so they see stable links; the next link is
        // read first because insertSorted moves v.
        for(; v != null; v = following)
        {
            following = v.next;
            v.insertSorted();
        }
    }

    /**
     * Walks from first toward lower y through prev. Vehicles up to and including the player are
     * always visited; after it, the walk ends at the first vehicle whose screen y exceeds 204,
     * since a lower y only sits further down the screen.
     */
    static void drawLayer(Vehicle first, int layer)
    {
        boolean pastPlayer = false;
        for(Vehicle v = first; v != null; v = v.prev)
        {
            //once past the player, stop below the visible area
            if(!pastPlayer)
            {
                if(v == player)
                    pastPlayer = true;
            }
            else if(v.getScreenY() > 204)
                return;

            // Maps type to draw layer: the player on 2, enemy cars on 1, roadside tiles on 3, and
            // hearts, badges and stars on 0.
            int vehicleLayer;
            switch(v.type)
            {
              case 1: vehicleLayer = 2; break;
              case 2: vehicleLayer = 1; break;
              case 5: vehicleLayer = 0; break;
              case 6: vehicleLayer = 3; break;
              default: vehicleLayer = 0; break;
            }

            if(vehicleLayer == layer)
            {
                switch(v.type)
                {
                  case 1:
                     GameEngine.renderer.drawPlayerVehicle(v.getScreenX(), v.getScreenY());
                     break;
                  case 2:
                     GameEngine.renderer.drawCarAt(v.getScreenX(), v.getScreenY(), 0, v.movingForward);
                     break;
                  case 3:
                     GameEngine.renderer.drawBadge(v.getScreenX(), v.getScreenY(), v.collided);
                     break;
                  case 4:
                     GameEngine.renderer.drawStarIcon(v.getScreenX(), v.getScreenY());
                     break;
                  case 5:
                     GameEngine.renderer.drawHeartIcon(v.getScreenX(), v.getScreenY());
                     break;
                  case 6:
                     GameEngine.renderer.drawRoadsideTile(v.getScreenX(), v.getScreenY());
                     break;
                  default:
                     break;
                }
            }
        }
    }

    /**
     * Advances one vehicle by one frame according to its type; types 3, 5 and 6 do not move here.
     */
    private void update()
    {
        switch(type)
        {
          case 1: //player
              // A y at or below zero queues key 41 and returns before friction is applied and
              // before moveStep is copied.
              y += forwardStep();
              if(y<=0)
              {
                  GameEngine.setPendingKey(41);
                  return;
              }
              
              // In player state 2, speed drops by 3 a frame and snaps to 0 once it is within 3 of
              // it.
              if(GameEngine.player.state == 2)
              {
                 final int spindown = 3;
                 
                 //stronger friction in this state
                 if(velocity>=-spindown && velocity<=spindown)
                     velocity = 0;
                 else
                     velocity += velocity<0?spindown:(velocity>0)?-spindown:0;
              }
              
              // Coasting friction of 1 per frame applies until the player accelerates again after a
              // crash (reversed), or, with assisted driving off, when no keys 0xc, acceleration or
              // brake is active.
              if(!reversed ||
                      (!GameEngine.assistedDriving && ((GameEngine.readKeypadDirections(true) | GameEngine.getPressedDirection())&0xc) == 0 &&
                      velocity != 0 && !reversing && !braking))
              {
                  velocity +=velocity<0?1:(velocity>0)?-1:0;
              }
              
             // Copies the speed into the engine's player actor each frame.
             GameEngine.player.moveStep = velocity;
             break;

          case 2: //enemy
             // Probes one car length ahead in the travel direction with a non-resolving collision
             // check, then restores y, so only the probe's verdict is kept.
             y += (movingForward? getHeight() : -getHeight());
             blocked = checkCollisions(false);
             y -= (movingForward? getHeight() : -getHeight());

              // Speed rises by 1 up to 5 while the way is clear and the car has not crashed, and
              // otherwise falls by 1 down to 0; top speed 5 moves 5*18/12 = 7 a frame.
              if(!blocked && !collided)
              {
                  velocity++;
                  if(velocity > 5)
                      velocity = 5;
              }
              else
              {
                  velocity--;
                  if(velocity < 0)
                      velocity = 0;
              }

             if(movingForward)
             {
                 y += velocity*18/12;
             }
             else
             {
                 y -= velocity*18/12;
             }
             x += accelX;
             y += accelY;
             // A push decays by 1 toward zero each frame, so a push of 3 adds 3, then 2, then 1.
             if(accelX < 0)
                 accelX++;
             if(accelY < 0)
                 accelY++;
             
             if(accelX > 0)
                 accelX--;
             if(accelY > 0)
                 accelY--;
             
             break;

          case 4:
             if(velocity != 0)
             {
                 // Moves along heading accelX; x uses the magnitude of the speed while y keeps its
                 // sign.
                 x += GameEngine.sinScaled(accelX, GameEngine.abs(velocity));
                 y += GameEngine.cosScaled(accelX, velocity);
                 
                 // Speed decays by 240/256; where the shift leaves it unchanged, as for -15 whose
                 // -3600>>8 is -15, it steps by 1 toward zero instead.
                 int decayed = velocity*240>>8;
                 if(decayed==velocity)
                 {
                     velocity+=velocity>0?-1:1;
                 }
                 else
                 {
                     velocity = decayed;
                 }
             }
             break;

          default:
             //static
             break;
        }
    }

    private void interact(Vehicle vehicle)
    {
        Vehicle v1 = this;
        Vehicle v2 = vehicle;

        switch(v1.type)
        {
          case 1: //player
             switch(v2.type)
             {
               case 2:
                  // The collided latch charges the -10 once per enemy car, while the knockback
                  // below runs on every contact.
                  if(!v2.collided)
                  {
                      if(GameEngine.player.state != 2)
                          GameEngine.addScore(GameEngine.toFixedPoint(v2.getScreenX())+GameEngine.worldOriginX, GameEngine.toFixedPoint(v2.getScreenY())+GameEngine.worldOriginY, -10);
                      v2.collided = true;
                  }
                  //collisions.
                  int dir = v1.angleTo(v2);

                  //set speed boost in x,y directions
                  v2.accelX = GameEngine.sinScaled(dir, (GameEngine.abs(forwardStep())*200)>>8);
                  v2.accelY = GameEngine.cosScaled(dir, (-forwardStep()*200)>>8);
                  v1.velocity  = -v1.velocity >> 2;

                  holdLateral = true;
                  reversed = false;
                  
                  // On each axis the enemy moves 1 unit further from the player's centre in
                  // negated coordinates, so the pair separates.
                  v2.x += -v2.x+(v2.getWidth()>>1) < -v1.x+(v1.getWidth()>>1)?1:-1;
                  v2.y += -v2.y+(v2.getHeight()>>1) < -v1.y+(v1.getHeight()>>1)?1:-1;
                  break;
               case 3:
                  if(!v2.collided)
                  {
                      // A badge halves the player's speed once and costs 5.
                      v1.velocity >>= 1;
                      if(GameEngine.player.state != 2)
                          GameEngine.addScore(GameEngine.toFixedPoint(v2.getScreenX())+GameEngine.worldOriginX, GameEngine.toFixedPoint(v2.getScreenY())+GameEngine.worldOriginY, -5);
                      v2.collided = true;
                  }
                  break;
               case 4:
                  v2.collided = true;
                  // Sends the star off at the hit angle plus a random offset, with 400/256 of the
                  // player's step in the opposite sign as its speed.
                  v2.accelX = v1.angleTo(v2)+RandomSource.nextInt()%15;
                  v2.velocity = -forwardStep()*400>>8;
                  break;
               case 5:
                  if(!v2.collided)
                  {
                      if(GameEngine.player.state != 2)
                          GameEngine.addScore(GameEngine.toFixedPoint(v2.getScreenX())+GameEngine.worldOriginX, GameEngine.toFixedPoint(v2.getScreenY())+GameEngine.worldOriginY, -1);
                      v2.collided = true;
                  }
                   v1.velocity  = -v1.velocity >> 2;
                  reversed = false;
                  break;
               default:
                  break;
             }
             break;

          case 2: //enemy
             switch(v2.type)
             {
               case 1:
                  // An enemy reaching the player only nudges the player apart, with no score or
                  // speed change.
                  v2.x += -v2.x+(v2.getWidth()>>1) < -v1.x+(v1.getWidth()>>1)?1:-1;
                  v2.y += -v2.y+(v2.getHeight()>>1) < -v1.y+(v1.getHeight()>>1)?1:-1;
                  break;
               case 2:
                  // The mover hands its push to the car it hit, and the two separate by 1 unit
                  // each on both axes.
                  v2.accelX = v1.accelX; //carry over speed
                  v2.accelY = v1.accelY;
                  v1.accelX = 0;
                  v1.accelY = 0;

                  int halfWidth = v2.getWidth()>>1;
                  int halfHeight = v2.getHeight()>>1;
                  
                  int px = -v2.x+halfWidth < -v1.x+(v1.getWidth()>>1)?1:-1;
                  int py = -v2.y+halfHeight < -v1.y+(v1.getHeight()>>1)?1:-1;

                  //adjust positions
                  v2.x += px;
                  v1.x -= px;
                  v2.y += py;
                  v1.y -= py;

                  v2.collided = true;
                  v1.collided = true;
                  break;
               case 3:
                  v2.collided = true;
                  v1.collided = true;
               break;
               case 4:
                  v2.collided = true;
                  v2.accelX = v1.angleTo(v2)+RandomSource.nextInt()%15;
                  // With no push left, (0+0+7)*300>>8 gives the star a speed of 8.
                  v2.velocity = ((v1.accelX + v1.accelY+7)*300)>>8;
                  break;
               case 5:
                  // A heart stops the enemy dead and clears its push.
                  v1.accelX = 0;
                  v1.accelY = 0;
                  v1.collided = true;
                  v1.velocity = 0;
                  break;
               default:
                  break;
             }
             break;

          default:
             break;
        }
    }

    /**
     * Sizes by type; the player's size follows the engine player's layer, and every type outside 1
     * to 5 returns 0.
     */
    public final int getWidth()
    {
        switch(type)
        {
          case 1:
             switch(GameEngine.player.layer)
             {
               case 0: return 20;
               case 1: return 22;
               case 2: return 23;
               default: return 0;
             }
          case 2:
             return 19;
          case 3:
             return 28;
          case 4:
             return 7;
          case 5: 
              return 11;
          default:
             break;
        }
        return 0;
    }
    public final int getHeight()
    {
        switch(type)
        {
          case 1:
             switch(GameEngine.player.layer)
             {
               case 0: return 36;
               case 1: return 39;
               case 2: return 38;
               default: return 0;
             }
          case 2:
             return 34;
          case 3:
             return 8;
          case 4:
             return 7;
          case 5:
              return 10;
          default:
             break;
        }
        return 0;
    }

    /**
     * After resetCar, the player at x 0 and y 50 appears at screen x originX+88 and screen y 102.
     */
    public final int getScreenX()
    {
        return originX-x + 88;
    }

    public final int getScreenY()
    {
        return originY-y + 102;
    }

    /**
     * Restores ascending y along next after this vehicle's y changed, walking only in the
     * direction it is out of order; an equal neighbour never triggers a move.
     */
    public final void insertSorted()
    {
        if(prev != null && prev.y > y)
        {
            Vehicle mover = this;
            if(mover.prev != null)
            {
                // The neighbour is read before unlink clears mover's links. Example: a tail
                // vehicle after 10, 30, 50 that moves to y 20 passes 50 and 30, stops at 10, and
                // gives 10, 20, 30, 50.
                Vehicle neighbour = mover.prev;
                mover.unlink();
                // Stops at the list head when every vehicle behind is higher; the vehicle then
                // becomes the new head.
                while(neighbour.y > mover.y)
                {
                    if(neighbour.prev == null)
                        break;
                    neighbour = neighbour.prev;
                }
                // At the head, mover goes in front and its prev stays null from unlink.
                if(neighbour.y > mover.y)
                {
                    neighbour.prev = mover;
                    mover.next = neighbour;
                    return;
                }

                Vehicle after = neighbour.next;
                if(after != null)
                    after.prev = mover;
                neighbour.next = mover;
                mover.next = after;
                mover.prev = neighbour;
            }
        }
        else if(next != null && next.y < y)
        {
            Vehicle mover = this;
            if(next != null)
            {
                Vehicle neighbour = next;
                mover.unlink();
                while(neighbour.y < mover.y)
                {
                    if(neighbour.next == null)
                        break;
                    neighbour = neighbour.next;
                }
                // At the tail, mover goes last and its next stays null from unlink.
                if(neighbour.y < mover.y)
                {
                    neighbour.next = mover;
                    mover.prev = neighbour;
                    return;
                }

                Vehicle before = neighbour.prev;
                if(before != null)
                    before.next = mover;
                neighbour.prev = mover;
                mover.prev = before;
                mover.next = neighbour;
            }
        }
    }

    /**
     * Clears both links, so callers that walk the list must read next or prev before calling.
     */
    private void unlink()
    {
        if(prev != null)
            prev.next = next;
        if(next != null)
            next.prev = prev;
        
        next = null;
        prev = null;
    }

    /**
     * Decides which vehicles resolve their own collisions: the player always, enemies and type 4
     * only after a crash while a push is left, and other types never.
     */
    private boolean isMoving()
    {
        switch(type)
        {
          case 1:
             return true;
          case 2:
          case 4:
             Vehicle v = this;
             return v.collided && (v.accelX != 0 || v.accelY != 0);
          default:
             break;
        }
        return false;
    }
    
    /**
     * Angle from the horizontal offset of the two centres in negated x, in units of their average
     * width; y is ignored. With widths 20 and 19 the average is 19, so an offset of 19 gives
     * (19<<7)/19 = 128, 128*360>>9 = 90, and a result of 270.
     */
    private int angleTo(Vehicle v)
    {
        return ((((-v.x + (v.getWidth()>>1)) - (-x + (getWidth()>>1))) << 7) /
                  ((v.getWidth() + getWidth()) >> 1) * 360 >> 9) + 180;
    }

    /**
     * Relies on the y-sorted list, since each direction stops at the first vehicle 60 or more away
     * in y. With resolve false it is a probe that returns on the first overlap without effects;
     * with resolve true it calls interact on every overlap and reports whether there was any.
     */
    public final boolean checkCollisions(boolean resolve)
    {
        boolean hit = false;
        for(Vehicle v = next; v != null && v.y-y < 60; v = v.next)
            if(overlaps(v))
            {
                if(!resolve)
                    return true;
                hit = true;
                interact(v);
            }

        for(Vehicle v = prev; v != null && y-v.y < 60; v = v.prev)
            if(overlaps(v))
            {
                if(!resolve)
                    return true;
                hit = true;
                interact(v);
            }

        return hit;
    }

    /**
     * Box test in negated x and y. Swapping so that the vehicle starting further left is checked
     * first leaves one x edge to test, and the swapped call always takes the else branch; boxes
     * that only touch do not overlap.
     */
    private boolean overlaps(Vehicle v)
    {
        //if the other vehicle lies further left, check from its side
        if(-v.x > -x)
            return v.overlaps(this);
        else
        {
            if(-v.x + v.getWidth() <= -x)
                return false;

            // Whichever box starts lower in negated y must reach past the other's start.
            if(-v.y < -y)
            {
                if(-v.y + v.getHeight() <= -y)
                    return false;
            }
            else
            {
                if(-y + getHeight() <= -v.y)
                    return false;
            }
        }
        return true;
    }

   /**
    * Checks only the player and the vehicles after it in the list; any vehicle whose y span meets
    * [y, y+height], edges included, blocks the path.
    */
   public static boolean isPathClear(int y, int height)
   {
       for(Vehicle v = player; v != null; v = v.next)
       {
          if(v.y <= y+height && v.y+v.getHeight() >= y)
              return false;
       }
       
        return true;
   }
}
