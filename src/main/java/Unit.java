/*
 * Models a game unit on a grid of 24-pixel tiles: its per-type stats, its move and attack ranges,
 * path walking, combat and drawing. init must run first, because it stores the shared world and
 * loads the per-type tables that create and setLevel read. To move, fillMoveRange floods a map
 * with the move points left on each tile, findPath traces a route back over world.moveMap or a
 * straight route is built, and update walks the sprite along path a few pixels per call until the
 * unit becomes idle. attackUnit turns damage into experience for tryLevelUp, and status flags feed
 * attack and defense bonuses through updateBonuses.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Unit extends Sprite2{
	public static byte typeCount=12;
	public static byte defaultStep=6; //per frame
	/**
	 * Pixels moved per update. It must divide 24 so that x and y land exactly on tile boundaries,
	 * because update compares them for equality.
	 */
	public static byte moveStep=defaultStep;
	public static GameCore world;
	
	public ResourceLoader stats=new ResourceLoader();
	public String label;
	public short level;
	public int experience;
	public short abilities;
	/**
	 * Holds the same arrays as stageTable[unitType]; each row is a pair of bytes.
	 */
	public byte[][] stages;
	
	/**
	 * Nodes are short[]{x, y} and start with the unit's own tile. pathIndex is the next node to
	 * walk to.
	 */
	public Vector path;
	public short pathIndex;
	public long lastTick;
	
	public byte unitType;
	/**
	 * Player index used for playerColors, teams and kings.
	 */
	public byte owner; // color
	
	/**
	 * Tile coordinates, while the inherited x and y are in pixels (tile times 24).
	 */
	public short tileX;//on tilemap
	public short tileY;
	public int targetX;
	public int targetY;
	
	public int minAttack;
	public int maxAttack;
	public int armor;
	public int health;
	
	public byte state;
	public byte statusFlags;
	public short rangeBonus;
	public short attackBonus;
	public short defenseBonus;
	public boolean shaking;
	public boolean shakeFlip = true;
	public int shakeDuration;
	public long shakeTimer;
	public byte cooldown;
	public byte poisonedBy;
	public int stepCounter;
	
	public Unit leader;
	
	/**
	 * King colour, used to choose king icon frames in pairs.
	 */
	public byte frameOffset=0;
	public int slot;
	public int cost;
	public int receivedDamage;
	
	/**
	 * Per-type tables indexed by unitType and filled by init.
	 */
	public static byte[] moveBudget=new byte[12];
	public static byte[][] baseStats=new byte[12][2];
	public static byte[] baseArmor=new byte[12];
	public static byte[] maxRange=new byte[12];
	public static byte[] minRange=new byte[12];
	public static byte[][][] stageTable=new byte[12][][];
	public static short[] costs=new short[12];
	public static final short[] abilityFlags=new short[12];
	
	public static final int IDX_KING=9;
	
	public static final byte IDLE=0;
	public static final byte ONMOVE=1;
	public static final byte COMPLETE=2;
	public static final byte DESTROYED=3;
	public static final byte PLACEHOLDER=4;
	
	public static final byte POISONED=0x01<<0;
	public static final byte BLESSED=0x01<<1;
	
	// direction the flood fill came from
	public static final byte NORTH=0x01<<0;
	public static final byte SOUTH=0x01<<1;
	public static final byte WEST=0x01<<2;
	public static final byte EAST=0x01<<3;
	
	/**
	 * For example, level 3 adds 6 to both attack bounds and to armor. Non-king labels use string
	 * 139+type*4 plus min(level/2, 3), so levels 6 and above share one name.
	 */
	public void setLevel(byte level){
		this.level=(short)level;
		int boost=level*2;
		minAttack=baseStats[unitType][0]+boost;
		maxAttack=baseStats[unitType][1]+boost;
		armor=baseArmor[unitType]+boost;
		if(unitType!=IDX_KING){
			int nameOffset=this.level/2;
			if(nameOffset>3) nameOffset=3;
			label=Screen.getString(139+unitType*4+nameOffset);
		}
	}
	
		public void moveTo(int x, int y, boolean findPath){
			moveToAdjacent(x, y, findPath, false);
		}
		public void moveToAdjacent(int x, int y, boolean findPath, boolean adjacentToTarget){
			// The arguments are swapped on purpose: findPath starts at the target and recurses
			// back to the unit's tile, so the path it returns begins at the unit.
			if(findPath) path=findPath(tileX, tileY, x, y);
			else{
				// When the target tile is occupied, the scan moves the goal to the first free
				// orthogonal neighbour, in the order west, north, south, east. If none is free,
				// the target stays as it is.
				if(adjacentToTarget&&world.getUnitAt(x, y, (byte)0)!=null){
					boolean adjacentFound=false;
					for(int tx=x-1; tx<=(x+1); tx++){
						for(int ty=y-1; ty<=(y+1); ty++){
							// Because && binds tighter than ||, this accepts every tile in the
							// target's row plus the tiles directly above and below it, which in
							// the 3x3 scan means the four orthogonal neighbours and the occupied
							// centre.
							if(((tx!=x||ty!=y)&&tx==x||ty==y)&&world.getUnitAt(tx, ty, (byte)0)==null){
								x=tx;
								y=ty;
								adjacentFound=true;
								break;
							}
						}
						if(adjacentFound) break;
					}
				}
				path=new Vector();
				short[] node={tileX, tileY};
				path.addElement(node);
				
				// straight path: horizontal first, then vertical
				short tempX=tileX;
				// For example, going from (2,3) to (5,1) gives nodes
				// (2,3),(3,3),(4,3),(5,3),(5,2),(5,1). Occupied tiles along the way are not
				// checked.
				int diffX=Math.abs(x-tileX);
				if(diffX>0){
					int stepX=((x-tileX)/diffX);
					for(int i=0; i<diffX; i++){
						tempX+=stepX;
						node=new short[]{tempX,tileY};
						path.addElement(node);
					}
				}
				short tempY=tileY;
				int diffY=Math.abs(y-tileY);
				if(diffY>0){
					int stepY=((y-tileY)/diffY);
					for(int i=0; i<diffY; i++){
						tempY+=stepY;
						node=new short[]{tempX,tempY};
						path.addElement(node);
					}
				}
			}
			targetX=x;
			targetY=y;
			// Index 0 is the unit's own tile, so walking starts at the next node.
			pathIndex=1;
			state=ONMOVE;
		}
		
		// traces back from (fromX,fromY) along the highest values of the move map
		public Vector findPath(int destX, int destY, int fromX, int fromY){
			// The map must hold higher values closer to the unit, as a flood from the unit's tile
			// produces. Each recursive call appends its node only after the deeper call returns,
			// so the vector runs from the unit's tile to the start tile. Neighbours outside the
			// map count as 0.
			Vector ret=null;
			short[] node={(short)fromX, (short)fromY};
			if(destX==fromX&&destY==fromY){
				ret=new Vector();
				ret.addElement(node);
				return ret;
			}else{
				byte uL=0, dL=0, lL=0, rL=0;
				if(fromY>0) uL=world.moveMap[fromX][fromY-1];
				if(fromY<(world.mapHeight-1)) dL=world.moveMap[fromX][fromY+1];
				if(fromX>0) lL=world.moveMap[fromX-1][fromY];
				if(fromX<(world.mapWidth-1)) rL=world.moveMap[fromX+1][fromY];
				int max=Math.max(Math.max(uL,dL),Math.max(lL,rL));
				// On a tie the direction is chosen in the order up, down, left, right.
				if(max==uL) ret=findPath(destX, destY, fromX, fromY-1);
				else if(max==dL) ret=findPath(destX, destY, fromX, fromY+1);
				else if(max==lL) ret=findPath(destX, destY, fromX-1, fromY);
				else if(max==rL) ret=findPath(destX, destY, fromX+1 , fromY);
			}
			ret.addElement(node);
			return ret;
		}
		
		// melee unit standing next to the given tile
		public boolean canAttackFrom(Unit unitToGo, int destX, int destY){
			// unitToGo is not read. The check needs a live unit, not a building placeholder,
			// exactly one orthogonal step from the tile, and a minimum range of 1.
			return state!=PLACEHOLDER && health>0 && (Math.abs(tileX-destX)+Math.abs(tileY-destY))==1 && minRange[unitType]==1;
		}
		
		public void fillMoveRange(byte[][] result){
			// A parent of -1 matches no direction constant, so all four neighbours of the start
			// tile are explored.
			floodFill(result, tileX, tileY, moveBudget[unitType]+rangeBonus, -1, unitType, owner, false);
		}
		
		// marks the move points left on each reachable tile; with shortest, stops at the first free tile
		public static boolean floodFill(byte[][] result, int x, int y, int rangeLeft, int parent,
					byte type, byte masterOwner, boolean shortest){
			// A tile is revisited only when it is reached with more points than already stored, so
			// each cell ends up holding the most points left on any route. The map therefore has
			// to start below any budget.
			if(rangeLeft>result[x][y]){
				result[x][y]=(byte)rangeLeft;
				// In shortest mode the search stops at the first tile without a unit on layer 0
				// and passes true up through every caller.
				if(shortest&&world.getUnitAt(x, y, (byte)0)==null) return true;
			}else return false;
			int cost;
			// search each directions, except just came
			if(parent!=NORTH){
				cost=rangeLeft-terrainCost(x, y-1, type, masterOwner);
				if(cost>=0){
					if(floodFill(result, x, y-1, cost, SOUTH, type, masterOwner, shortest)&&shortest) return true;
				}
			}
			if(parent!=SOUTH){
				cost=rangeLeft-terrainCost(x, y+1, type, masterOwner);
				if(cost>=0){
					if(floodFill(result, x, y+1, cost, NORTH, type, masterOwner, shortest)&&shortest) return true;
				}
			}
			if(parent!=WEST){
				cost=rangeLeft-terrainCost(x-1, y, type, masterOwner);
				if(cost>=0){
					if(floodFill(result, x-1, y, cost, EAST, type, masterOwner, shortest)&&shortest) return true;
				}
			}
			if(parent!=EAST){
				cost=rangeLeft-terrainCost(x+1, y, type, masterOwner);
				if(cost>=0){
					if(floodFill(result, x+1, y, cost, WEST, type, masterOwner, shortest)&&shortest) return true;
				}
			}
			return false;
		}
		public static int terrainCost(int x, int y, byte type, byte masterOwner){
			// Tiles off the map cost 10000 and tiles holding a unit of another team cost 1000.
			// Both make the remaining points negative for any normal budget, so the flood cannot
			// enter them.
			if(x>=0 && y>=0 && x<world.mapWidth && y<world.mapHeight){
				Unit unit=world.getUnitAt(x, y, (byte)0);
				if(unit!=null && world.teams[unit.owner]!=world.teams[masterOwner]) return 1000;
				byte tile=world.getTerrain(x, y);
				// Type 11 is blocked only on terrain 4 and pays normal costs elsewhere. Other
				// types with ability bit 1 pay 1 everywhere, and types with bit 2 pay 1 on terrain
				// 5.
				if(type==11){
					if(tile==4) return 1000;
				}else{
					if(hasAbilityOf(type, (short)1)) return 1;
					if(hasAbilityOf(type, (short)2)&&tile==5) return 1;
				}
				return GameCore.terrainMoveCost[tile];
			}else return 10000;
		}
	
		public void markAttackRange(byte[][] result, int x, int y){
			byte minimum=minRange[unitType];
			byte maximum=maxRange[unitType];
			// The square box is clamped to the map, and the Manhattan test below cuts it down to a
			// diamond.
			int startX=x-maximum;
			if(startX<0) startX=0;
			int startY=y-maximum;
			if(startY<0) startY=0;
			int endX=x+maximum;
			if(endX>=world.mapWidth) endX=world.mapWidth-1;
			int endY=y+maximum;
			if(endY>=world.mapHeight) endY=world.mapHeight-1;
			for(int xi=startX; xi<=endX; xi++){
				for(int yi=startY; yi<=endY; yi++){
					int distance=Math.abs(xi-x)+Math.abs(yi-y);
					// Only tiles without positive move points are marked, so reachable tiles keep
					// their counts and 127 means attack-only.
					if(distance>=minimum && distance<=maximum && result[xi][yi]<=0){
						result[xi][yi]=127;
					}
				}
			}
		}
		
		public void computeRanges(byte[][] result){
			// Units with ability 512 get only the attack range from their current tile, with no
			// move range.
			if(hasAbility((short)512)){
				markAttackRange(result, tileX, tileY);
				return;
			}
			fillMoveRange(result);
			for(int x=0; x<world.mapWidth; x++){
				for(int y=0; y<world.mapHeight; y++){
					// Tiles just marked 127 are skipped, so attack range is spread only from tiles
					// the unit can move to.
					if(result[x][y]>0 && result[x][y]!=127) markAttackRange(result, x, y);
				}
			}
		}

	public static Unit[] listUnits(byte masterOwner){
		// Collects kings whose state is DESTROYED into the first slots, then adds one unregistered
		// unit of each type from 0 to maxUnitType at (0,0). For example, 1 destroyed king and
		// maxUnitType 8 give 10 entries.
		Unit[] ret=new Unit[world.kingCounts[masterOwner]];
		int len=0;
		for(int i=0; i<ret.length; i++){
			if(world.kings[world.currentPlayer][i]!=null && world.kings[world.currentPlayer][i].state==DESTROYED){
				ret[len++]=world.kings[world.currentPlayer][i];
			}
		}
		Unit[] res=new Unit[ world.maxUnitType+1+len ];
		for(byte i=0; i<res.length; i++){
			if(i<len) res[i]=ret[i];
			else res[i]=create((byte)(i-len), masterOwner, 0, 0, false);
		}
		return res;
	}
	
	private Unit(byte unitType, byte color, int x, int y, boolean regist){
		// Reads world and the stat tables, so init must already have run. When regist is false,
		// the unit is kept out of world.sprites and is not drawn by the world.
		super(world.getUnitSprite(color, unitType));
		this.unitType=unitType;
		state=IDLE;
		tileX=(short)x;
		tileY=(short)y;
		setPosition(x*24, y*24);
		setLevel((byte)0);
		if(regist) world.sprites.addElement(this);
	}
	
	public void shake(int duration){
		shaking=true;
		shakeTimer=world.currentTime;
		shakeDuration=duration;
	}
	
	public int attackPotential(int tileX, int tileY, Unit opponent){
		return (minAttack+maxAttack+armor+attackScoreAt(opponent, tileX, tileY)+defenseScoreAt(opponent, tileX, tileY))
				*health/100;
	}
	
	public static Unit create(byte type, byte masterOwner, int x, int y){
		return create(type, masterOwner, x, y, true);
	}
	
	public static Unit create(byte type, byte masterOwner, int x, int y, boolean regist){
		// Owner stays a player index, while the sprite is looked up by that player's colour.
		Unit ret=new Unit(type, world.playerColors[masterOwner], x, y, regist);
		ret.unitType=type;
		ret.owner=masterOwner;
		ret.health=100;
		ret.abilities=abilityFlags[type];
		ret.stages=stageTable[type];
		ret.cost=costs[type];
		
		// The king bookkeeping runs even when regist is false. The king takes the next free slot
		// in world.kings[masterOwner] and raises the count.
		if(type==IDX_KING){
			ret.setKingColor(world.playerColors[masterOwner]-1);
			ret.slot=world.kingCounts[masterOwner];
			world.kings[masterOwner][ret.slot]=ret;
			world.kingCounts[masterOwner]++;
		}
		return ret;
	}
	
	public void remove(){
		world.sprites.removeElement(this);
	}
	
	public void setKingColor(int color){
		frameOffset=(byte)color;
		label=Screen.getString(93+color);
	}
	
	public int getHealthStage(){
		// For example, with 3 stages rate is 33: health 50 gives 1 with remainder 17, so the
		// result rounds up to 2. Health 100 gives 3 and health 0 gives 0.
		int rate=100/stages.length;
		int tmp=health/rate;
		if(health!=100&&(health%rate)>0) tmp++;
		return tmp;
	}
	
	public void setTilePosition(int x, int y){
		tileX=(short)x;
		tileY=(short)y;
		super.x=(short)(x*24);
		super.y=(short)(y*24);
	}
	
	public int attackUnit(Unit defender){
		// The attacker's own health scales the result. For example, a roll of 12 plus 10 attack
		// minus (4 armor + 8 defense) is 10, and at 50 health that becomes 5.
		int damage=
			( GameCanvas.randomRange( minAttack, maxAttack ) +attackScore(defender)
			-(defender.armor+defender.defenseScore(this))
			)
			*health/100;
		
		// Clamping keeps health from going below zero and stops negative damage from healing the
		// defender.
		if(damage<0) damage=0;
		else if(damage>defender.health) damage=defender.health;
		defender.health-=damage;
		// Experience grows with the defender's strength times the damage dealt; for example,
		// strength 20 and 5 damage give 100.
		experience+=(defender.strength())*damage;
		return damage;
	}
	
	public int strength(){
		return minAttack+maxAttack+armor;
	}
	
	public int expToNextLevel(){
		// For example, strength 30 needs 30*100*2/3 = 2000 experience, using integer division.
		return strength()*100*2/3;
	}
	
	public boolean tryLevelUp(){
		// Level is capped at 9, and each call raises it at most once, keeping the leftover
		// experience.
		if(level<9){
			int need=expToNextLevel();
			if(experience>=need){
				experience-=need;
				setLevel((byte)(level+1));
				return true;
			}
		}
		return false;
	}
	
	public void addStatus(byte status){
		statusFlags|=status;
		updateBonuses();
		// Records which player applied the poison, but only when exactly POISONED is added.
		if(status==POISONED) poisonedBy=world.currentPlayer;
	}
	
	public void removeStatus(byte status){
		statusFlags&=~status;
		updateBonuses();
	}
	
	public void updateBonuses(){
		// Bonuses are rebuilt from statusFlags each time, so adding or removing a flag twice does
		// not stack.
		rangeBonus=0;
		attackBonus=0;
		defenseBonus=0;
		if((statusFlags&POISONED)!=0){
			attackBonus-=10;
			defenseBonus-=10;
		}
		if((statusFlags&BLESSED)!=0){
			attackBonus+=10;
		}
	}
	
	public int attackScore(Unit opponent){
		return attackScoreAt(opponent, tileX, tileY);
	}

	public int attackScoreAt(Unit opponent, int x, int y){
		int score=attackBonus;
		if(opponent!=null){
			// Fixed bonuses: ability 64 against an opponent with ability 1, type 4 against type
			// 10, ability 2 on terrain 5, and map tile 34.
			if(hasAbility((short)64) && opponent.hasAbility((short)1)) score+=15;
			if(unitType==4 && opponent.unitType==10) score+=15;
		}
			
		if(hasAbility((short)2) && world.getTerrain(x, y)==5) score+=10;
		if(world.tiles[x][y]==34) score+=25;
		return score;
	}
	
	public int defenseScore(Unit opponent){
		return defenseScoreAt(opponent, tileX, tileY);
	}
	
	public int defenseScoreAt(Unit opponent, int x, int y){
		byte tile=world.getTerrain(x, y);
		// Terrain defense from GameCore is the base value, and ability 2 on terrain 5 and map tile
		// 34 each add 15.
		int score=defenseBonus+GameCore.terrainDefense[tile];
		if(hasAbility((short)2) && tile==5) score+=15;
		if(world.tiles[x][y]==34) score+=15;
		return score;
	}
	
	public static boolean hasAbilityOf(byte type, short ability){
		// Ability values are bit masks, because init builds each entry as 1 shifted by a stored
		// bit index.
		return (abilityFlags[type]&ability)!=0;
	}
	
	public boolean hasAbility(short ability){
		return hasAbilityOf(unitType, ability);
	}
	
	public void update(){
		if(shaking){
			// shakeFlip toggles on every update until shakeDuration has passed since shake was
			// called.
			if(world.currentTime-shakeTimer>=shakeDuration) shaking=false;
			else shakeFlip = !shakeFlip;
		}
		if(state==ONMOVE){
			// Once every node is walked, the tile is taken from the pixel position and the path is
			// released.
			if(pathIndex>=path.size()){
				state=IDLE;
				tileX=(short)(x/24);
				tileY=(short)(y/24);
				path=null;
				pathIndex=0;
			}else{
				// At each tile boundary, the unit referenced by leader is sent to this unit's
				// current tile along a straight path.
				if(leader != null && x % 24 == 0 && y % 24 == 0) 
					leader.moveTo(tileX, tileY, false);
				
				short[] node=(short[])path.elementAt(pathIndex);
				int tempX=node[0]*24;
				int tempY=node[1]*24; 
				// leave a dust trail every few steps
				Sprite2 trail=null;
				// With moveStep 6 the threshold is 24/6/2 = 2, so units without a leader leave a
				// dust effect every second update. The effect is then placed on the side the unit
				// is moving away from.
				if(leader==null && ++stepCounter>=(24/moveStep/2)){
					trail=world.addEffect(world.dustEffect,x,y,0,0,1,GameCanvas.randomRange(1,4)*50); 
					stepCounter=0;
				}
				// Horizontal distance is closed first, and y changes only after x matches the
				// node.
				if(tempX<x){
					x-=moveStep;
					if(trail!=null) trail.setPosition(x+getWidth(), y+getHeight()-trail.getHeight());
				}
				else if(tempX>x){
					x+=moveStep;
					if(trail!=null) trail.setPosition(x-trail.getWidth(), y+getHeight()-trail.getHeight());
				}
				else if(tempY<y){
					y-=moveStep;
					if(trail!=null) trail.setPosition(x+(getWidth()-trail.getWidth())/2, y+getHeight());
				}
				else if(tempY>y){
					y+=moveStep;
					if(trail!=null) trail.setPosition(x+(getWidth()-trail.getWidth())/2, y-trail.getHeight());
				}
				
				// On reaching the node exactly, the tile coordinates follow and the next node
				// becomes the goal.
				if(x==tempX && y==tempY){
					tileX=node[0];
					tileY=node[1];
					pathIndex++;
				}
			}
			super.setPosition(x, y);
			nextFrame();
		}else if(state==IDLE && world.currentTime-lastTick>=200L){
			nextFrame();
			lastTick=world.currentTime;
		}
	}
	
	public Unit[] findTargets(int x, int y, byte category){
		return findTargetsIn(x, y, minRange[unitType], maxRange[unitType], category);
	}
	
	// category 0: enemies, 1: units on the upper layer, 2: allies
	public Unit[] findTargetsIn(int x, int y, 
			int minimum, int maximum, byte category){
		// The square around (x, y) is clamped to the map, then tiles are filtered by Manhattan
		// distance from minimum to maximum.
		Vector targets=new Vector();
		int startX=x-maximum;
		int startY=y-maximum;
		int endX=x+maximum;
		int endY=y+maximum;
		if(startX<0){
			startX=0;
		}
		if(startY<0){
			startY=0;
		}
		if(endX>=world.mapWidth){
			endX=world.mapWidth-1;
		}
		if(endY>=world.mapHeight){
			endY=world.mapHeight-1;
		}
			
		Unit ptr;
		for(int xi=startX; xi<=endX; xi++){
			for(int yi=startY; yi<=endY; yi++){
				int distance=Math.abs(xi-x)+Math.abs(yi-y);
				if(distance>=minimum && distance<=maximum){
					if(category==0){
						if((ptr=world.getUnitAt(xi, yi, (byte)0))!=null){
							// Enemies are found by comparing teams rather than owners, so allied
							// players are never targets.
							if(world.teams[ptr.owner]!=world.teams[owner]) targets.addElement(ptr);
						}else if(unitType==7&&
								world.getTerrain(xi, yi)==8 && world.tiles[xi][yi] >= world.firstBuildingTile
								&& !world.isTeamBuilding(xi, yi, world.teams[owner])){
							// stand-in target for an enemy building
							Unit building=create((byte)0, (byte)0, xi, yi, false);
							// Type -1 and PLACEHOLDER keep this unit out of draw and
							// canAttackFrom. It was created unregistered, so it is not added to
							// world.sprites.
							building.unitType=-1;
							building.state=PLACEHOLDER;
							targets.addElement(building);
						}
					}else if(category==1){
						if((ptr=world.getUnitAt(xi, yi, (byte)1))!=null) targets.addElement(ptr);
					}else if(category==2){
						ptr=world.getUnitAt(xi, yi, (byte)0);
						// With a minimum of 0 the unit itself would be included, because it is on
						// its own team.
						if(ptr!=null && world.teams[ptr.owner]==world.teams[owner]) targets.addElement(ptr);
					}
				}
			}
		}
		Unit[] ret=new Unit[targets.size()];
		targets.copyInto(ret);
		return ret;
	}
	
	public void finishMove(){
		state=COMPLETE;
		// Whatever sits on layer 1 of the tile where the unit stops is removed from the world
		// sprites.
		Unit ptr=world.getUnitAt(tileX, tileY, (byte)1);
		if(ptr!=null) ptr.remove();
		if(hasAbility((short)256)){
			// Ability 256 blesses allies 1 or 2 tiles away, which excludes the unit itself because
			// the minimum is 1.
			Unit[] targets=findTargetsIn(tileX, tileY, 1, 2, (byte)2);
			for(int i=0; i<targets.length; i++){
				targets[i].addStatus(BLESSED);
				world.addEffect(world.buffEffect,targets[i].x,targets[i].y,0,0,1,50);
			}
		}
		world.lastMovedUnit=this;
	}
	
	public void draw(Graphics g, int offsetX, int offsetY){
		draw(g, offsetX, offsetY, false);
	}
	
	public void draw(Graphics g, int offsetX, int offsetY, boolean highlighted){
		if(state!=PLACEHOLDER){
			if(shaking){
				int shift;
				if(shakeFlip) shift=-2;
				else shift=2;
				// While shaking, the unit is drawn 2 pixels left or right, switching each update.
				super.paint(g, offsetX+shift, offsetY+GameCanvas.randomInt()%1);
			}else if(!highlighted && state!=COMPLETE){
				super.paint(g, offsetX, offsetY);
			}else{
				super.paint(g, offsetX, offsetY);
			}
			if(unitType==IDX_KING){
				int px=x+offsetX;
				int py=y+offsetY;
				// Icon set 0 is used for units that have not finished their turn and set 1
				// otherwise. Frames come in pairs per colour, for example colour 2 on frame 1
				// draws frame 5.
				if(!highlighted && state!=COMPLETE) world.kingIcons[0].drawFrame(g, frameOffset*2+getFrameIndex(), px, py, 0);
				else world.kingIcons[1].drawFrame(g, frameOffset*2+getFrameIndex(), px, py, 0);
			}
		}
	}
	
	public void drawHealth(Graphics g, int offsetX, int offsetY){
		int px=getX()+offsetX;
		int py=getY()+offsetY;
		// Full-health and destroyed units show no number.
		if(state!=DESTROYED && health<100){
			GameCanvas.drawSpriteText(g, ""+health, px, py+getHeight()-7, 0);
		}
	}

	public static void init(GameCore gameCore) throws Exception{
		world=gameCore;
		// Each of the 12 records holds these bytes in order: move budget, minimum attack, maximum
		// attack, armor, maximum range, minimum range. Then come a big-endian short cost, a stage
		// count with byte pairs, and an ability count with bit indices.
		DataInputStream in=new DataInputStream( ResourceLoader.openResource( "/pic/units.bin" ) );
		for( int i=0; i < 12; i++ ){
			moveBudget[i]=in.readByte();
			baseStats[i][0]=in.readByte();
			baseStats[i][1]=in.readByte();
			baseArmor[i]=in.readByte();
			maxRange[i]=in.readByte();
			minRange[i]=in.readByte();
			costs[i]=in.readShort();
			// stages[][] hitpoint, image
			byte count=in.readByte();
			stageTable[i]=new byte[ count ][2];
			for( int j=0; j < count; j++ ){
				stageTable[i][j][0]=in.readByte();
				stageTable[i][j][1]=in.readByte();
			}
			// abilityFlags[]
			count=in.readByte();
			// Bits are ORed into the existing entries, so calling init again adds bits but never
			// clears any.
			for( int j=0; j < count; j++ )
				abilityFlags[i]|=1<<in.readByte();
		}
		in.close();
	}
}
