/*
 * Runs one level of a side-scrolling action game as a Scene. The constructor loads the button and
 * asset images, the enemy script tables and the stored progress, and every update() goes through
 * tick(). tick() first lets handleInput() run the action state machine for menu, pause, game over,
 * continue prompt and ending, and advances the level only while that action is 0. The level itself
 * runs in scene modes for play, dialog with a touched target, and respawn; during play each frame
 * spawns map entries near the camera, hands every sprite to an update method chosen by its effect
 * id in updateAll(), then resolves contact damage both ways. All sprite state machines share one
 * pattern of mode, nextMode and modeTimer, keep extra state in extraBytes, extraShorts and
 * extraInts, and read the shared player, gauge, score and bonus fields that drawScene() later
 * paints.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Scene 
{
	/**
	 * Per-frame entry of the Scene; all frame logic lives in tick().
	 */
	public final void update() { tick(); }

	public final void onEnter() {}
	
	private static final int screenWidth = GameCanvas.screenWidth;

	private static final int screenHeight = GameCanvas.screenHeight;
	
	/**
	 * Current action of handleInput(): 0 is normal play and lets tick() run the level; any other
	 * value (1 menu, 2 game-over countdown, 3 pause, 4 continue prompt, 6 ending text) holds the
	 * level still.
	 */
	private byte action;
	
	/**
	 * Action queued for the next handleInput() pass; -1 means none. Starting at 0 makes the first
	 * frame run the play entry, which adds the on-screen buttons.
	 */
	private byte pendingAction = 0;
	
	/**
	 * Three images from button.pak: index 0 and 2 back the two buttons added for play, index 1 the
	 * button added on pause.
	 */
	private Image[] buttonImages;
	
	/**
	 * Index of the running map, used for loading, for its title line and for the save slots; -1
	 * until the first startLevel().
	 */
	private int mapIndex = -1;
	
	/**
	 * Map waiting to be started: while it is 0 or more, the next play-mode tick calls startLevel()
	 * instead of updating. initLevel() fills it from stored byte 0 and startLevel() sets it back
	 * to -1.
	 */
	private int pendingMap = -1;
	
	// difficulty multiplier applied to enemy health and damage
	private int difficulty;
	
	/**
	 * Vertical lift added to the player's y for camera targets; refreshWorld() sets it to minus a
	 * third of the camera's worldHeight, e.g. -64 for 192.
	 */
	private int cameraOffsetY;
	
	/**
	 * Scene mode read by tick() and drawScene(): 0 play, 1 dialog, 2 respawn with a full gauge, 3
	 * respawn after a fall that keeps the gauge.
	 */
	private byte mode;
	
	/**
	 * Queued scene mode, -1 for none; tick() applies it before the mode switch, resets modeTimer
	 * and drops the dialog box.
	 */
	private byte nextMode = 0;
	
	/**
	 * Frames since the last scene-mode change; drawScene() shows the dialog box only once this
	 * exceeds 4.
	 */
	private int modeTimer;
	
	/**
	 * Screen position of the level title, set by showTitleText() to the centre of the camera view.
	 */
	public int textX;
	
	public int textY;
	
	/**
	 * Frames left for the title text; -1 when none is shown. drawTitleText() counts it down and
	 * fades the text over the last 20.
	 */
	public int textTimer = -1;
	
	public String textMessage;
	
	/**
	 * Upward shift subtracted from textY when the title is drawn; showTitleText() resets it to 0.
	 */
	public int textScroll;
	
	/**
	 * Special-attack charge: the tens digit is the charge level (1 to 3) and the units digit the
	 * partial fill, so 23 means level 2 with the HUD bar at three tenths.
	 */
	private int bonus = 0;
	
	/**
	 * Frames left in the player's special mode 21; set to 10 per charge level when the charge
	 * fires.
	 */
	private int bonusTimer = 0;
	
	private Sprite player;
	
	/**
	 * Player health from 0 to 70; reaching 0 starts defeat mode 9, and the HUD bar shows gauge/70
	 * of its width.
	 */
	private int gauge;
	
	/**
	 * Pickups collected; loaded from and saved to stored int 0, drawn on the HUD and spent 10 per
	 * charge level on the special attack.
	 */
	private int score;
	
	/**
	 * Damage per player attack, indexed by player.mode - 10 for the attack modes 10 to 18.
	 */
	private int[] damageTable;
	
	/**
	 * HUD parts: all five are copies of template 29 showing sequences 0 to 4, placed in
	 * startLevel() and painted by drawScene().
	 */
	private Sprite hudHeart;
	
	private Sprite hudGauge;
	
	private Sprite hudBonus;
	
	private Sprite hudScore;
	
	private Sprite hudPanel;
	
	/**
	 * Owns map, camera, templates and sprite groups: group 3 holds the player, 5 the enemies, 6
	 * the beam targets, 8 blinking sprites and 9 the effects from spawnActor().
	 */
	private SpriteBank world;
	
	/**
	 * Holds camera x between saveWorldState and refreshWorld; -1 means nothing
	 * is saved.
	 */
	private int savedCameraX = -1;
	
	/**
	 * Camera y saved together with savedCameraX; only meaningful while savedCameraX is not -1.
	 */
	private int savedCameraY;
	
	/**
	 * Spawn entries with a non-zero kind in bits 0xe0 of entry[4]; they are kept here instead of
	 * spawned, and spawnEntries() spawns copies of kinds 1 and 2 on a timer.
	 */
	private short[][] activeObjects = new short[0][];
	
	/**
	 * Half-width of the spawn window in tiles, three quarters of the view: a 240 px view with 16
	 * px tiles gives 11, so the spawn grid is 2·11+1 = 23 tiles wide.
	 */
	private int tileCountX;
	
	private int tileCountY;
	
	/**
	 * Script tables per enemy effect id, built in initTables(); row 0 is the header, row n the
	 * script of mode n.
	 */
	private int[][][] templateTable;
	
	/**
	 * Text box of the dialog mode, rebuilt each time scene mode 1 is entered.
	 */
	private Dialog dialogBox;
	
	/**
	 * dialogY is the dialog box's top y and dialogHeight its height.
	 */
	public int dialogY;
	
	public int dialogHeight;
	
	/**
	 * talk.pak entry of the next dialog, -1 for none; while it is set and interactTarget faces +x
	 * (orientation 2), tick() queues scene mode 1.
	 */
	private byte pendingTalkEntry = -1;
	
	/**
	 * Frames until interactTarget is put back three tiles from the player; -1 means idle.
	 */
	private int countdown = -1;
	
	/**
	 * Speaker of the current line, parsed from the dialog text: 0 shows portrait image 2 at the
	 * left, 1 image 3 at the right.
	 */
	private byte speaker;
	
	/**
	 * Dialog text as alternating lines, a speaker number then the text; lineIndex steps by 2
	 * through these pairs.
	 */
	private String[] dialogLines;
	
	private byte lineIndex;
	
	/**
	 * Dialog progress: 0 waits for the target's greeting, 1 reveals the portrait, 2 shows the
	 * text, 3 means every pair was shown.
	 */
	private byte dialogState = 0;
	
	/**
	 * Seven images from main.pak: 0 and 1 are the frame and corner of boxes, 2 and 3 the
	 * portraits, 4 to 6 the game-over buttons.
	 */
	public ImageList assets;
	
	/**
	 * Respawn point from the last touched checkpoint; handleInput() resets both to -1 when it
	 * leaves for scene 2.
	 */
	public int respawnX = -1;
	
	public int respawnY = -1;
	
	/**
	 * Effect sprites shown during attack modes 12 and 17; updateActor() removes both on the next
	 * player mode change.
	 */
	public Sprite companion1;
	
	public Sprite companion2;
	
	/**
	 * Vertical offset of the HUD panel; fadeStep runs from 0 to 10 and slides the panel into view
	 * while bonus is charged.
	 */
	public int hudShift = 0;
	
	public int fadeStep = 0;
	
	/**
	 * Hits and falls taken in this level; the rating is 100 minus this, not below 0.
	 */
	public int lostCount = 0;
	
	public Dialog overlay;
	
	/**
	 * Game-over countdown from 200 frames; shakeTimer/20 picks the frame drawn under the buttons.
	 */
	public int shakeTimer = 0;
	
	/**
	 * Frames the current portrait has been revealing; drawSliced() completes at 4.
	 */
	public int dialogCounter = 0;
	
	/**
	 * One-element hit array handed to every world physics call.
	 */
	private final int[] emptyHits = {
		0
	};
	
	/**
	 * Gate for all player input checks; cleared during dialog and the flyer's entrance and set
	 * back at the end of updateActor().
	 */
	private boolean canInteract = true;
	
	/**
	 * Cache of isAirborne(player): updateActor() sets needsRecheck after movement, and the next
	 * isPlayerAirborne() call probes once for all later callers in the frame.
	 */
	private boolean needsRecheck;
	
	private boolean cachedAirborne;
	
	/**
	 * Sprite the player touched to open a dialog; null when none.
	 */
	public Sprite interactTarget;
	
	/**
	 * Helper sprite while its beam is on; tick() draws the beam and damages the player only while
	 * this is set.
	 */
	public Sprite activeHelper;
	
	/**
	 * Continue-prompt box and texts, shared by openPrompt(), checkGameOver(), drawPrompt() and
	 * closePrompt().
	 */
	public static Dialog menuBox;
	
	public static String menuTexts;
	
	public static String menuLabels;
	
	/**
	 * Pixels the bottom text line has scrolled; resetIntro() zeroes it at each level start.
	 */
	private int introOffset;
	
	private String introImage;
	
	private int introWidth;
	
	/**
	 * Reveals src as horizontal slices that grow together, each showing progress/total of its
	 * rows; the first slice also takes the rows left over by the division. A 64 px image in 6
	 * slices has 10 px slices and a 14 px first one, so progress 2 of 4 shows 7 and 5 rows.
	 * Returns true once progress reaches total.
	 */
	private static boolean drawSliced(Graphics g, Image src, int progress, int total, int slices, int x, int y) 
	{
		int sliceHeight = src.getHeight() / slices;
		int remainder = src.getHeight() % slices;
		ResourceLoader.drawRegion(g, src, 0, 0, src.getWidth(), (sliceHeight + remainder) * progress / total, x, y);
		int i;for (i = 1; i < slices; i++) 
		{
			ResourceLoader.drawRegion(g, src, 0, remainder + sliceHeight * i, src.getWidth(), sliceHeight * progress / total, x, y + remainder + sliceHeight * i);
		}
		if (progress >= total) 
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Each image loop runs between the openPak and closePak of its own pak; the tables and an
	 * empty world are built before progress is read.
	 */
	public GameScreen() 
	{
		GameCanvas.beginLoading();
		loadIntro();
		ResourceLoader.openPak("/button.pak");
		{
			buttonImages = new Image[3];
			int j;for(j = 3; --j >= 0; )
			{
				buttonImages[j] = ResourceLoader.loadImage(j);
			}
		}
		ResourceLoader.closePak();
		{
			assets = new ImageList();
			ResourceLoader.openPak("/main.pak");
			{
				int i;for (i = 0; i < 7; i++) 
				{
					assets.add(ResourceLoader.loadImage(i));
				}
			}
		}
		ResourceLoader.closePak();
		GameCanvas.paused = false;
		GameCanvas.showOverlay = true;
		initTables();
		world = new SpriteBank();
		// initLevel() leaves pendingMap at the stored map, so the first play tick starts that
		// level.
		initLevel();
		// Queues play mode for the first tick.
		nextMode = 0;
	}
	
	/**
	 * Stores progress: byte 0 gets the next map, byte 1 the furthest map reached, byte 2+mapIndex
	 * the best rating. With lostCount 30 the rating is 70, and a stored 85 stays.
	 */
	private void saveResults() 
	{
		GameCanvas.setStoredByte(0, mapIndex + 1);
		GameCanvas.setStoredInt(0, score);
		GameCanvas.setStoredByte(1, Math.max(mapIndex + 1, GameCanvas.getStoredByte(1)));
		int rating = Math.max(100 - lostCount, 0);
		GameCanvas.setStoredByte(2 + mapIndex, Math.max(rating, GameCanvas.getStoredByte(2 + mapIndex)));
		GameCanvas.saveGroup(1);
		System.out.println(new StringBuffer().append("studio.example").append(GameCanvas.getStoredByte(2 + mapIndex)).toString());
	}
	
	/**
	 * Refills the gauge and reloads score and the map to start from storage, so a restarted level
	 * brings back the stored score.
	 */
	private void initLevel() 
	{
		gauge = 70;
		score = GameCanvas.getStoredInt(0);
		pendingMap = GameCanvas.getStoredByte(0);
	}
	
	/**
	 * Saves the camera and unloads the world before dropping the HUD, player and title text, so
	 * refreshWorld() can rebuild at the same camera spot.
	 */
	private final void clearLevel() 
	{
		saveWorldState();
		lostCount = 0;
		hudHeart = null;
		hudGauge = null;
		hudBonus = null;
		hudScore = null;
		hudPanel = null;
		player = null;
		textMessage = null;
		textTimer = -1;
		activeObjects = new short[0][];
		activeHelper = null;
	}
	
	/**
	 * Rebuilds camera state after the world was unloaded, or when forced; setting savedCameraX
	 * back to -1 marks the saved state as used so later unforced calls do nothing.
	 */
	private final void refreshWorld(boolean force) 
	{
		if (savedCameraX != -1 || force) 
		{
			world.reset();
			world.camera.setViewport(screenWidth, screenHeight);
			cameraOffsetY = -world.camera.worldHeight / 3;
			world.camera.setOffset(0, 0);
			// savedCameraX and savedCameraY hold camera x and y from saveWorldState. -1 means
			// nothing was saved.
			world.camera.restore(savedCameraX, savedCameraY);
			savedCameraX = -1;
		}
	}
	
	/**
	 * Records camera x and y and unloads the world; does nothing before a camera exists.
	 */
	private final void saveWorldState() 
	{
		if (world.camera != null) 
		{
			savedCameraX = world.camera.x;
			savedCameraY = world.camera.y;
			world.unload();
		}
	}
	
	/**
	 * Builds the level: clears the old one, reloads stored progress, loads the map, player and
	 * HUD, places the camera and spawns the entries around it.
	 */
	private final void startLevel() 
	{	
		if (!GameCanvas.loading) 
		{
			GameCanvas.beginLoading();
		}
		ResourceLoader.progress += 5;
		clearLevel();
		initLevel();
		// initLevel() has just reloaded pendingMap from storage, so the stored map is the one
		// loaded; -1 keeps the next tick from starting it again.
		mapIndex = pendingMap;
		pendingMap = -1;
		// Title text is the mapIndex-th line of talk.pak entry 8.
		textMessage = ResourceLoader.splitLines(ResourceLoader.readFile("/talk.pak", 8), '\n')[mapIndex];
		short[][] spawns;
		// Only one template 0 entry, the last one in the array, is added here; the other entries
		// go through setupGrid and spawnEntries.
		int i;for (i = (spawns = world.loadMap(mapIndex, ResourceLoader.progress, 100)).length; --i >= 0; )
		{
			if (spawns[i][0] == 0) 
			{
				world.addSprite(createSprite(spawns[i]));
				break;
			}
		}
		// The player is the first sprite of group 3.
		player = world.groups[3][0];
		hudHeart = world.templates[29].copy();
		hudScore = world.templates[29].copy();
		hudPanel = world.templates[29].copy();
		hudGauge = world.templates[29].copy();
		hudBonus = world.templates[29].copy();
		hudHeart.setSequence(0);
		hudScore.setSequence(1);
		hudPanel.setSequence(2);
		hudGauge.setSequence(3);
		hudBonus.setSequence(4);
		hudHeart.setScreenPosition(0, 0);
		hudScore.setScreenPosition(GameCanvas.screenWidth, 0);
		// Panel, gauge and bonus bar take their positions from pieces 4, 0 and 1 of the heart
		// sprite.
		hudPanel.setScreenPosition(hudHeart.screenX + hudHeart.piece.offsetX(4), hudHeart.screenY + hudHeart.piece.offsetY(4));
		hudGauge.setScreenPosition(hudHeart.screenX + hudHeart.piece.offsetX(0), hudHeart.screenY + hudHeart.piece.offsetY(0));
		hudBonus.setScreenPosition(hudHeart.screenX + hudHeart.piece.offsetX(1), hudHeart.screenY + hudHeart.piece.offsetY(1));
		// Forced so the camera exists even when clearLevel() had nothing to save.
		refreshWorld(true);
		// Camera starts an eighth of the screen ahead of the player in its facing, lifted by
		// cameraOffsetY.
		world.camera.setPosition(player.screenX + (player.orientation == 2 ? screenWidth >> 3 : -(screenWidth >> 3)), player.screenY + cameraOffsetY);
		tileCountX = world.camera.viewWidth * 3 / 4 / world.tileWidth;
		tileCountY = world.camera.viewHeight * 3 / 4 / world.tileHeight;
		// Grid size is twice the tile counts plus the centre tile on each axis.
		world.setupGrid(spawns, (tileCountX << 1) + 1, (tileCountY << 1) + 1);
		// Removes the player's own spawn so it is not created a second time.
		world.removeSpawnAt(player.spawnTileX, player.spawnTileY);
		spawnEntries(world.collectEntries(world.camera.getX(), world.camera.getY(), tileCountX, tileCountY));
		if (textMessage != null) 
		{
			showTitleText();
		}
		resetIntro();
	}
	
	/**
	 * Spawn entry layout: [0] template, [1] and [2] tile column and row, [3] facing code, [4]
	 * flags that become stride.
	 */
	private Sprite createSprite(short[] entry) 
	{
		return createSprite(entry, false);
	}
	
	/**
	 * With unique set, returns null when the sprite's group already holds one from the same spawn
	 * tile.
	 */
	private Sprite createSprite(short[] entry, boolean unique) 
	{
		Sprite sprite = world.templates[entry[0]].copy();
		if (unique) 
		{
			for (int i = 0; i < world.groups[sprite.group].length; i++) 
			{
				if (world.groups[sprite.group][i].spawnTileX == entry[1] && world.groups[sprite.group][i].spawnTileY == entry[2]) 
				{
					return null;
				}
			}
		}
		sprite.spawnTileX = entry[1];
		sprite.spawnTileY = entry[2];
		// x is the tile's centre and y puts the bottom of piece 0 on the bottom of the tile row;
		// tile column 3 with 16 px tiles gives x 56.
		sprite.setScreenPosition(entry[1] * world.tileWidth + (world.tileWidth >> 1), (entry[2] + 1) * world.tileHeight - (sprite.piece.offsetY(0) + sprite.piece.height(0)));
		// Facing code 3 turns the sprite; effect 31 also turns on code 1.
		if (entry[3] == 3) 
		{
			sprite.rotate(2);
		}
		sprite.stride = (byte) entry[4];
		if (sprite.effect == 31 && entry[3] == 1) 
		{
			sprite.rotate(2);
		}
		return sprite;
	}
	
	/**
	 * Tries a one-pixel move (64 units on both axes) and reports true when the sprite did not move
	 * at all; a sprite that moved is put back.
	 */
	private boolean isStuck(Sprite sprite) 
	{
		short oldX = sprite.screenX;
		short oldY = sprite.screenY;
		world.moveSprite(sprite, emptyHits, true, 64, 64);
		if (oldX == sprite.screenX && oldY == sprite.screenY) 
		{
			return true;
		}
		sprite.setScreenPosition(oldX, oldY);
		return false;
	}
	
	/**
	 * Adds sprites for the collected spawn entries. entry[4] packs kind in bits 0xe0, a period in
	 * bits 0x1c and an extra value in the low two bits.
	 */
	private void spawnEntries(short[][] entries) 
	{
		int i;for (i = entries.length; --i >= 0; )
		{
			short[] item = entries[i];
			byte groupId = world.templates[item[0]].group;
			short flags;
			int kind = ((flags = item[4]) & 0xe0) >>> 5;
			int extra = flags & 3;
			int spawn = 1;
			// For group 5, kind 3 replaces an active entry with the same template and the same
			// bits outside the kind, and an entry array already active is skipped.
			if (groupId == 5) 
			{
				int j;for (j = activeObjects.length; --j >= 0; )
				{
					if (kind == 3 && item[0] == activeObjects[j][0] && (flags & 0xff & ~0xe0) == (activeObjects[j][4] & 0xff & ~0xe0)) 
					{
						activeObjects = ResourceLoader.resizeArray(activeObjects, j, -1);
					}
					else if (activeObjects[j] != item) 
					{
						continue;
					}
					spawn = 0;
					break;
				}
				// New non-zero kinds are stored as active entries instead of spawned; kind 0
				// spawns unless a group 5 sprite came from the same tile.
				if (spawn != 0) 
				{
					if (kind != 0) 
					{
						activeObjects = ResourceLoader.resizeArray(activeObjects, 0, 1);
						activeObjects[0] = item;
						spawn = 0;
					}
					else 
					{
						int i2;for (i2 = world.groups[5].length; --i2 >= 0; )
						{
							Sprite found = world.groups[5][i2];
							if (found.spawnTileX != item[1] || found.spawnTileY != item[2]) 
							{
								continue;
							}
							spawn = 0;
							break;
						}
					}
				}
			}
			short kindCode;
			// Templates 21, 22, 23, 26 and 32 go through the unique path, once per spawn tile; the
			// others spawn directly.
			if ((kindCode = item[0]) != 21 && kindCode != 22 && kindCode != 32 && kindCode != 23 && kindCode != 26) 
			{
				if (spawn != 0) 
				{
					Sprite sprite = createSprite(item);
					world.addSprite(sprite);
					// Passes the extra bits to sprites with a sixth extra byte; applySpawnMode()
					// reads it as the start-mode choice.
					if (sprite.extraBytes.length > 5) 
					{
						sprite.extraBytes[5] = (byte) extra;
					}
				}
			}
			else 
			{
				Sprite placed;
				if ((placed = createSprite(item, true)) != null) 
				{
					if (kindCode == 26) 
					{
						placed.setSequence(placed.stride);
					}
					world.addSprite(placed);
					// Template 22 gets its origin on the tile's bottom edge; template 23 sits two
					// pixels right of the tile's right edge with its bottom on the row.
					if (kindCode == 22) 
					{
						placed.setScreenPosition(item[1] * world.tileWidth + (world.tileWidth >> 1), item[2] * world.tileHeight + world.tileHeight);
					}
					else if (kindCode == 23) 
					{
						placed.setScreenPosition((item[1] + 1) * world.tileWidth + 2, (item[2] + 1) * world.tileHeight - (placed.piece.offsetY(0) + placed.piece.height(0)));
					}
				}
			}
		}
		// Active entries spawn on a timer while playing: kind 1 every 30·p frames and kind 2 every
		// 15·p, p being bits 0x1c >> 2; with p = 2 that is every 60 and every 30 frames.
		int i2;for (i2 = activeObjects.length; --i2 >= 0; )
		{
			short flags;
			switch (((flags = activeObjects[i2][4]) & 0xe0) >>> 5) 
			{
				case 1:
					if (mode == 0 && ResourceLoader.frameCount % (((flags & 0x1c) >>> 2) * 30) == 0) 
					{
						Sprite fallItem = createSprite(activeObjects[i2]);
						world.addSprite(fallItem);
					}
					break;
				case 2:
					if (mode == 0 && ResourceLoader.frameCount % (((flags & 0x1c) >>> 2) * 15) == 0) 
					{
						Sprite feather = createSprite(activeObjects[i2]);
						int fromLeft;
						Sprite other;
						int spawnX;
						int spawnY;
						// Kind 2 enters just outside a random side of the camera, at the player's
						// height shifted randomly by up to a quarter of the camera's worldHeight
						// each way.
						if ((fromLeft = ResourceLoader.randomBetween(0, 1) == 0 ? 1 : 0) != 0) 
						{
							other = feather;
							spawnX = world.camera.x - (feather.piece.width(1) >> 1) + 1;
							spawnY = player.screenY + player.piece.offsetY(0);
						}
						else 
						{
							feather.rotate(2);
							other = feather;
							spawnX = world.camera.x + world.camera.worldWidth + (feather.piece.width(1) >> 1) - 2;
							spawnY = player.screenY;
						}
						other.setScreenPosition(spawnX, spawnY + ResourceLoader.randomBetween(0, world.camera.worldHeight >> 1) - (world.camera.worldHeight >> 2));
						feather.stride = (byte) (flags & 3);
						// only spawn where the feather does not overlap solid tiles
						if (!isStuck(feather)) 
						{
							world.addSprite(feather);
						}
					}
					break;
			}
		}
	}
	
	/**
	 * Used after a completed continue: respawn mode 2 refills the gauge and action 0 returns on
	 * the next frame.
	 */
	private final void enterPause() 
	{
		GameCanvas.clearInput();
		nextMode = 2;
		pendingAction = 0;
	}
	
	/**
	 * Entering an action sets up its buttons; its per-frame step may queue another action, which
	 * the loop enters in the same call. Keys are read only on the first pass, so one press cannot
	 * drive two transitions. Returns true while the action is not 0, holding the level still.
	 */
	private final boolean handleInput() 
	{
		int first = 1;
		do 
		{
			if (pendingAction != -1) 
			{
				action = pendingAction;
				pendingAction = -1;
				GameCanvas.resetMenu();
				switch (action) 
				{
					case 0:
						// Play setup: two small buttons, and a world rebuild if a menu unloaded
						// it.
						GameCanvas.addSpriteAt(new ButtonIcon(ButtonIcon.TYPE_D, buttonImages[0]), 16, 16, 0, 0, screenWidth, screenHeight, 36);
						GameCanvas.addSpriteAt(new ButtonIcon(ButtonIcon.TYPE_E, buttonImages[2]), 16, 16, 0, 0, screenWidth, screenHeight, 40);
						refreshWorld(false);
						GameCanvas.showAllButtons();
						if (mode == 1) 
						{
							GameCanvas.showOverlay = false;
						}
						break;
					case 1:
						// The menu unloads the world; entering action 0 later rebuilds it through
						// refreshWorld().
						saveWorldState();
						GameCanvas.loadMenu(2, 0, 100);
						GameCanvas.showOverlay = true;
						break;
					// Actions 2, 4 and 5 show buttons 0 and 1 from assets 4 and 5; only game over
					// (2) starts the 200-frame countdown and adds the third button.
					case 2:
					case 4:
					case 5:
						GameCanvas.showOverlay = true;
						GameCanvas.addSpriteAt(new ButtonIcon(ButtonIcon.TYPE_B, assets.images[4]), assets.images[4].getWidth(), assets.images[4].getHeight(), 0, 0, screenWidth, screenHeight, 36);
						GameCanvas.addSpriteAt(new ButtonIcon(ButtonIcon.TYPE_C, assets.images[5]), assets.images[5].getWidth(), assets.images[5].getHeight(), 0, 0, screenWidth, screenHeight, 40);
						if (action == 2) 
						{
							shakeTimer = 200;
							GameCanvas.addSpriteAt(new ButtonIcon(ButtonIcon.TYPE_A, assets.images[6]), assets.images[6].getWidth(), assets.images[6].getHeight(), 0, 0, screenWidth, screenHeight, 3);
						}
						break;
					case 3:
						GameCanvas.addSpriteAt(new ButtonIcon(ButtonIcon.TYPE_F, buttonImages[1]), 16, 16, 0, 0, screenWidth, screenHeight, 40);
						GameCanvas.paused = true;
						GameCanvas.showOverlay = true;
						break;
					// Ending text: talk.pak entry 7 in a full-screen dialog drawn by drawScene().
					case 6:
					{
						overlay = new Dialog(2, GameCanvas.screenWidth - 32, GameCanvas.screenHeight - 32, -1, 0, 0, 0);
						ResourceLoader.openPak("/talk.pak");
						overlay.setText(ResourceLoader.decode(ResourceLoader.readEntry(7)));
						ResourceLoader.closePak();
						break;
					}
				}
				// Every action but pause clears the canvas paused flag.
				if (action != 3) 
				{
					GameCanvas.paused = false;
				}
			}
			switch (action) 
			{
				case 0:
					if (GameCanvas.transitionState != 0) 
					{
						break;
					}
					// Pause on key mask 131072 or button 1, or whenever the canvas was paused from
					// outside; the menu opens on mask 65536 or button 0.
					if (first != 0 && (GameCanvas.isKeyPressed(131072) || GameCanvas.isSpriteVisible(1)) || GameCanvas.paused) 
					{
						pendingAction = 3;
						break;
					}
					if (first != 0 && (GameCanvas.isKeyPressed(65536) || GameCanvas.isSpriteVisible(0))) 
					{
						pendingAction = 1;
					}
					break;
				case 1:
				{
					int menuResult = GameCanvas.updateMenu();
					// Menu result -2 or 12 returns to play; 6 leaves for scene 2 and clears the
					// respawn point.
					if (first != 0 && (menuResult == -2 || menuResult == 12)) 
					{
						pendingAction = 0;
						break;
					}
					if (menuResult == 6) 
					{
						GameCanvas.goToScene(2);
						respawnX = -1;
						respawnY = -1;
					}
					break;
				}
				case 2:
					// While the countdown runs, button 0 or its key masks open the continue prompt
					// and button 1 leaves for scene 2; when it reaches 0 the scene is left as
					// well.
					if (shakeTimer > 0) 
					{
						shakeTimer--;
						if (first != 0) 
						{
							if (GameCanvas.isKeyPressed(65536) || GameCanvas.isSpriteVisible(0) || GameCanvas.isKeyPressed(262176)) 
							{
								saveWorldState();
								pendingAction = 4;
								openPrompt(1);
								break;
							}
							else if (!GameCanvas.isKeyPressed(131072) && !GameCanvas.isSpriteVisible(1)) 
							{
								break;
							}
							GameCanvas.goToScene(2);
							respawnX = -1;
							respawnY = -1;
						}
						break;
					}
					GameCanvas.goToScene(2);
					respawnX = -1;
					respawnY = -1;
					break;
				case 3:
					// Resumes on the key, button 0, or when the canvas is no longer paused.
					if (first != 0 && (GameCanvas.isKeyPressed(131072) || GameCanvas.isSpriteVisible(0) || !GameCanvas.paused)) 
					{
						pendingAction = 0;
					}
					break;
				case 4:
					if (first != 0) 
					{
						if (GameCanvas.isKeyPressed(327712) || GameCanvas.isSpriteVisible(0)) 
						{
							System.out.println("\u6309\u626d");
						}
						int roll;
						// checkGameOver() gives 1 for a completed continue, 2 for cancel, 0 while
						// undecided. Continue returns at once so this frame runs nothing else;
						// cancel goes back to game over with the world rebuilt.
						if ((roll = checkGameOver()) == 1) 
						{
							enterPause();
							System.out.println("\u91cd\u751f\u6210\u529f");
							return true;
						}
						else if (roll == 2) 
						{
							pendingAction = 2;
							closePrompt();
							refreshWorld(true);
							System.out.println("\u91cd\u751f\u5931\u8d25");
						}
					}
					break;
				case 6:
					// The ending closes once the transition is done and the text has finished, or
					// on key mask 1.
					if (GameCanvas.transitionState == 0 && overlay.isDone() || GameCanvas.isKeyPressed(1)) 
					{
						new ActivationForm(0, mapIndex, Math.max(100 - lostCount, 0)).show();
						GameCanvas.goToScene(2);
						GameCanvas.setTransitionType(-2);
					}
					break;
			}
			first = 0;
		} while (pendingAction != -1);
		if (action != 0) 
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Scene-mode changes run their entry first, then the current mode runs, then the camera
	 * follows and the effect offset is passed on.
	 */
	public final void tick() 
	{
		if (handleInput()) 
		{
			return;
		}
		modeTimer++;
		if (nextMode != -1) 
		{
			mode = nextMode;
			nextMode = -1;
			modeTimer = 0;
			dialogBox = null;
			dialogLines = null;
			switch (mode) 
			{
				// Dialog entry loads talk.pak entry pendingTalkEntry and shows the first speaker
				// and text pair at once.
				case 1:
					GameCanvas.showOverlay = false;
					// The dialog box width leaves a border of the corner image's width on each
					// side. dialogY and dialogHeight become its top y and height at the bottom of
					// the screen.
					dialogBox = new Dialog(1, screenWidth - (assets.getImageWidth(1) + 1 << 1), 0, -1, -1, 0, 4);
					// A text of one newline is laid out first so textHeight gives the box height
					// before the real line is set.
					dialogBox.setText("\n");
					dialogBox.scrollPos = 0;
					dialogBox.layout(dialogBox.textWidth, dialogBox.textHeight);
					// Box height adds the corner image's height plus one pixel, at top and at
					// bottom.
					dialogHeight = dialogBox.textHeight + (assets.getImageHeight(1) + 1 << 1);
					dialogY = screenHeight - dialogHeight;
					dialogLines = ResourceLoader.splitLines(ResourceLoader.readFile("/talk.pak", pendingTalkEntry), '\n');
					lineIndex = 0;
					pendingTalkEntry = -1;
					dialogCounter = 0;
					dialogState = 0;
					speaker = Byte.parseByte(dialogLines[lineIndex]);
					dialogBox.setText(dialogLines[lineIndex + 1]);
					lineIndex += 2;
					break;
			}
		}
		switch (mode) 
		{
			case 0:
				// A pending map is started and this frame ends there.
				if (pendingMap >= 0) 
				{
					startLevel();
					return;
				}
				else 
				{
					// scrollTo() returning true forces a rebuild of the camera state.
					refreshWorld(world.scrollTo(world.camera.getX(), world.camera.getY()));
					spawnEntries(world.collectEntries(world.camera.getX(), world.camera.getY(), tileCountX, tileCountY));
					updateAll();
					// For each group 6 target one or two beam effects run from the helper's piece
					// 2 to the target. A player not in defeat mode 9 and not invulnerable who
					// overlaps that line loses 20: 30 drops to 10, while 15 drops to 0 and starts
					// defeat.
					if (activeHelper != null && gauge > 0) 
					{
						int i;for (i = 0; i < world.groups[6].length; i++) 
						{
							Sprite target = world.groups[6][i];
							for (int repeat = 0; repeat < ResourceLoader.randomBetween(1, 2); repeat++) 
							{
								GameCanvas.addEffect(new int[] {
									1, 
									1, 
									activeHelper.screenX + activeHelper.piece.offsetX(2), 
									activeHelper.screenY + activeHelper.piece.offsetY(2), 
									target.screenX, 
									target.screenY, 
									-1
								});
							}
							if (player.mode != 9 && player.extraBytes[1] == 0 && Collision.overlaps(player.screenX + player.piece.offsetX(0), player.screenY + player.piece.offsetY(0), player.piece.width(0), player.piece.height(0), activeHelper.screenX + activeHelper.piece.offsetX(2), activeHelper.screenY + activeHelper.piece.offsetY(2), target.screenX, target.screenY)) 
							{
								gauge -= Math.min(gauge, 20);
								lostCount++;
								spawnActor(2, player.screenX, player.screenY - (player.getHeight() >> 1), 0, -1);
								if (gauge <= 0) 
								{
									player.nextMode = 9;
									updateActor(player);
								}
								else 
								{
									// A survived hit freezes the player one frame, gives 15 frames
									// of invulnerability and knocks it back in mode 8.
									player.extraBytes[0] = 1;
									player.extraBytes[1] = 15;
									player.nextMode = 8;
								}
							}
						}
					}
				}
				break;
			case 1:
				// Input is blocked, but the player still moves, and so does a flyer that is first
				// in group 5.
				canInteract = false;
				refreshWorld(world.scrollTo(world.camera.getX(), world.camera.getY()));
				updateActor(player);
				if (world.groups[5].length > 0 && world.groups[5][0].effect == 12) 
				{
					updateFlyer(world.groups[5][0]);
				}
				switch (dialogState) 
				{
					case 0:
						if (interactTarget != null) 
						{
							updateTarget(interactTarget);
						}
						break;
					case 3:
						updateTarget(interactTarget);
						break;
					default:
						// Stays on the line while the box still has pending text and either the
						// mode is under 5 frames old or the box is not done; with no pairs left
						// the dialog ends (state 3) and the overlay returns.
						if (dialogBox.pending != null && (modeTimer <= 4 || !dialogBox.isDone())) 
						{
							break;
						}
						else if (lineIndex >= dialogLines.length) 
						{
							dialogState = 3;
							GameCanvas.showOverlay = true;
							break;
						}
						else 
						{
							dialogCounter = 0;
							dialogCounter = 0;
							dialogState = 1;
							speaker = Byte.parseByte(dialogLines[lineIndex]);
							dialogBox.setText(dialogLines[lineIndex + 1]);
							lineIndex += 2;
						}
				}
				break;
			case 2:
			case 3:
				// Waits out transition state 2, then rebuilds the objects with a new player one
				// pixel above the respawn point and snaps the camera to it. Mode 2 refills the
				// gauge; mode 3 keeps what the fall left.
				if (activeHelper != null) 
				{
					activeHelper = null;
				}
				if (GameCanvas.transitionState != 2) 
				{
					world.clearObjects();
					player = world.templates[0].copy();
					world.addSprite(player);
					player.setScreenPosition(respawnX, respawnY - 1);
					spawnEntries(world.collectEntries(world.camera.getX(), world.camera.getY(), tileCountX, tileCountY));
					nextMode = 0;
					if (player != null) 
					{
						int cameraX = player.screenX + (player.orientation == 2 ? screenWidth >> 3 : -(screenWidth >> 3));
						int cameraY = player.screenY + cameraOffsetY;
						world.camera.setPosition(cameraX, cameraY);
					}
					if (mode == 2) 
					{
						gauge = 70;
					}
				}
				break;
		}
		Camera camera;
		int cameraX;
		int cameraY;
		if (mode == 0) 
		{
			if (player != null) 
			{
				camera = world.camera;
				// The camera leads the player by an eighth of the screen in the facing direction.
				// For example, a 240 px wide screen gives 30 px. It is lifted by cameraOffsetY.
				cameraX = player.screenX + (player.orientation == 2 ? screenWidth >> 3 : -(screenWidth >> 3));
				cameraY = player.screenY + cameraOffsetY;
				camera.follow(cameraX, cameraY, 25, 25);
			}
		}
		else if (mode == 1 && player != null && interactTarget != null) 
		{
			// In dialog the camera aims at the midpoint between player and target.
			camera = world.camera;
			cameraX = player.screenX + interactTarget.screenX >> 1;
			cameraY = player.screenY + interactTarget.screenY >> 1;
			camera.follow(cameraX, cameraY, 25, 25);
		}
		// When the countdown reaches 0 the target is turned, re-added and placed three tiles from
		// the player on the side toward the map's centre.
		if (countdown > 0) 
		{
			countdown--;
		}
		else if (countdown == 0) 
		{
			interactTarget.rotate(2);
			interactTarget.nextMode = 1;
			world.addSprite(interactTarget);
			interactTarget.setScreenPosition(player.screenX > world.mapWidth >> 1 ? player.screenX - world.tileWidth * 3 : player.screenX + world.tileWidth * 3, interactTarget.screenY);
			countdown = -1;
		}
		// Dialog starts only for targets facing +x; updateTarget() removes the others on touch.
		if (interactTarget != null && interactTarget.orientation == 2 && pendingTalkEntry >= 0) 
		{
			nextMode = 1;
		}
		// Passes the map-to-screen offset to the canvas, whose effects (beams) hold map points.
		GameCanvas.setEffectOffset(world.camera.toScreenX(0), world.camera.toScreenY(0));
	}
	
	/**
	 * Centres the title on the camera view and shows it for 50 frames.
	 */
	private void showTitleText() 
	{
		textX = world.camera.offsetX + (world.camera.viewWidth >> 1);
		textY = world.camera.offsetY + (world.camera.viewHeight >> 1);
		textTimer = 50;
		textScroll = 0;
	}
	
	/**
	 * White text, opaque until the last 20 frames, then alpha 255·t/20; at textTimer 10 the colour
	 * is 0x7FFFFFFF.
	 */
	private void drawTitleText(Graphics g) 
	{
		ResourceLoader.drawString(g, textMessage, 16777215 + (textTimer < 20 ? 255 * textTimer / 20 << 24 : -16777216), 0, textX, textY - textScroll, 0, 0, 0, 17);
		textTimer--;
		if (textTimer <= 0) 
		{
			textMessage = null;
			textTimer = -1;
		}
	}
	
	/**
	 * State 1 fills the strip, grows the speaker's portrait above it over 4 frames in 6 slices,
	 * then moves to state 2, which adds the text; other states draw nothing, not even the border.
	 */
	private final void drawDialogBubble(Graphics g) 
	{
		Image image = null;
		switch (speaker) 
		{
			case 0:
				image = assets.images[2];
				break;
			case 1:
				image = assets.images[3];
				break;
		}
		switch (dialogState) 
		{
			case 1:
				ResourceLoader.fillRect(g, 0, dialogY, screenWidth, dialogHeight, -16777216);
				dialogCounter++;
				if (drawSliced(g, image, dialogCounter, 4, 6, speaker == 0 ? 0 : screenWidth - image.getWidth(), dialogY - image.getHeight())) 
				{
					dialogState = 2;
				}
				break;
			case 2:
				ResourceLoader.fillRect(g, 0, dialogY, screenWidth, dialogHeight, -16777216);
				if (image != null) 
				{
					drawSliced(g, image, dialogCounter, 4, 6, speaker == 0 ? 0 : screenWidth - image.getWidth(), dialogY - image.getHeight());
				}
				dialogBox.draw(g, 0, dialogY, screenWidth, dialogHeight, 3);
				break;
			default:
				return;
		}
		ResourceLoader.drawBorder(g, assets.images[0]
, assets.images[1], 0, dialogY, screenWidth, dialogHeight);
	}
	
	/**
	 * Paint order: black screen, then either the ending text alone, or the world, then the
	 * continue prompt alone, or effects, HUD, dialog, menu or title, the bottom scroll and the
	 * game-over panel.
	 */
	public final void drawScene(Graphics g) 
	{
		GameCanvas.fillScreen(g, -16777216);
		if (action == 6 && overlay != null) 
		{
			overlay.draw(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 3);
			return;
		}
		if (world.camera != null) 
		{
			world.drawWorld(g);
		}
		if (action == 4) 
		{
			drawPrompt(g, assets.images[0], assets.images[1]);
			return;
		}
		GameCanvas.drawEffects(g);
		if (hudHeart != null) 
		{
			// fadeStep moves one step per frame toward 10 while a charge exists and toward 0
			// otherwise; hudShift hides the panel above the screen by its bottom edge times (10 -
			// fadeStep)/10, so bottom 40 at step 5 gives -20.
			if (bonus > 0) 
			{
				if (fadeStep < 10) 
				{
					fadeStep++;
				}
			}
			else if (fadeStep > 0) 
			{
				fadeStep--;
			}
			hudShift = -(hudPanel.screenY + hudPanel.getHeight()) * (10 - fadeStep) / 10;
			hudHeart.paint(g, 0, 0);
			hudScore.paint(g, 0, 0);
			hudPanel.paint(g, 0, hudShift);
			Collision scorePiece = hudScore.piece;
			// Score is drawn in the digit font of template 30, glyphs starting at '0', inside
			// piece 2 of the score sprite.
			ResourceLoader.drawFont(g, world.templates[30].images, '0', 1, new StringBuffer().append("").append(score).toString(), hudScore.screenX + scorePiece.offsetX(2), hudScore.screenY + scorePiece.offsetY(2), scorePiece.width(2), scorePiece.height(2), 3, 0);
			if (bonus / 10 > 0) 
			{
				Collision panelPiece = hudPanel.piece;
				// The tens digit of bonus picks frame 10 to 12. The units digit fills the bonus
				// bar in tenths.
				world.templates[30].images.drawImage(g, 9 + bonus / 10, hudPanel.screenX + panelPiece.offsetX(5), hudPanel.screenY + panelPiece.offsetY(5) + hudShift, panelPiece.width(5), panelPiece.height(5), 0, 3);
			}
			// The bonus bar is cropped to bonus%10 tenths of its width and the gauge bar to
			// gauge/70: gauge 35 on a 56 px bar shows 28 px.
			Image image = frameImage(hudBonus, hudBonus.sequenceIndex, 0);
			ResourceLoader.drawRegion(g, image, 0, 0, bonus % 10 * image.getWidth() / 10, image.getHeight(), hudBonus.screenX, hudBonus.screenY);
			Image image1 = frameImage(hudGauge, hudGauge.sequenceIndex, 0);
			ResourceLoader.drawRegion(g, image1, 0, 0, gauge * image1.getWidth() / 70, image1.getHeight(), hudGauge.screenX, hudGauge.screenY);
		}
		// Dialog is drawn only after 4 frames of dialog mode.
		if (dialogBox != null && mode == 1 && world.camera != null && modeTimer > 4) 
		{
			drawDialogBubble(g);
		}
		if (action == 1) 
		{
			if (GameCanvas.currentState == 0) 
			{
				GameCanvas.drawMenuBackground(g);
			}
			GameCanvas.drawMenu(g);
		}
		else if (textMessage != null) 
		{
			drawTitleText(g);
		}
		if (action == 0) 
		{
			drawIntroScroll(g);
		}
		// With three buttons, the panel fills the screen below the third button's y and the frame
		// 10 + shakeTimer/20 counts from 20 down to 10.
		if (action == 2 && GameCanvas.sprites.length == 3) 
		{
			short screenYShift = GameCanvas.sprites[2].posY;
			hudPanel.paintAligned(g, 0, screenYShift, screenWidth, screenHeight - screenYShift, 3);
			world.templates[30].images.drawImage(g, 10 + shakeTimer / 20, 0, screenYShift, screenWidth, screenHeight - screenYShift, 0, 3);
		}
	}
	
	/**
	 * Each of these pairs a GameCanvas key test with the touch test of the same kind; all give
	 * false while canInteract is cleared.
	 */
	private boolean isPressed(int mask) 
	{
		if (canInteract && (GameCanvas.isKeyPressed(mask) || touchPressed(mask))) 
		{
			return true;
		}
		return false;
	}
	
	private boolean isHeld(int mask) 
	{
		if (canInteract && (GameCanvas.isKeyHeld(mask) || touchHeld(mask))) 
		{
			return true;
		}
		return false;
	}
	
	private boolean isDown(int mask) 
	{
		if (canInteract && (GameCanvas.isKeyActive(mask) || touchDown(mask))) 
		{
			return true;
		}
		return false;
	}
	
	// maps the pointer position relative to the player onto key masks
	private boolean inRange(int mask) 
	{
		// Player box in screen pixels, widened by 8 px each side and raised 8 px at the top.
		int left = world.camera.toScreenX(player.screenX) + player.piece.offsetX(0) - 8;
		int top = world.camera.toScreenY(player.screenY) + player.piece.offsetY(0) - 8;
		int right = left + player.piece.width(0) + 16;
		int bottom = top + player.piece.height(0) + 8;
		// Zones are tested in order and the first one holding the pointer decides: on the player
		// (0x40020, the attack mask 262176), left (0x4010, matching left mask 16402), right
		// (0x8040, right mask 32840), above (0x1004, up mask 4100), the upper corners (bits 2 and
		// 8) and below (0x2100, down mask 8448).
		if (ResourceLoader.pointInRect(GameCanvas.pointerFrameX, GameCanvas.pointerFrameY, left, top, right, bottom)) 
		{
			if ((mask & 0x40020) != 0) 
			{
				return true;
			}
			return false;
		}
		if (ResourceLoader.pointInRect(GameCanvas.pointerFrameX, GameCanvas.pointerFrameY, 0, top, left, bottom)) 
		{
			if ((mask & 0x4010) != 0) 
			{
				return true;
			}
			return false;
		}
		if (ResourceLoader.pointInRect(GameCanvas.pointerFrameX, GameCanvas.pointerFrameY, left, top, GameCanvas.screenWidth, bottom)) 
		{
			if ((mask & 0x8040) != 0) 
			{
				return true;
			}
			return false;
		}
		if (ResourceLoader.pointInRect(GameCanvas.pointerFrameX, GameCanvas.pointerFrameY, left, 0, right, top)) 
		{
			if ((mask & 0x1004) != 0) 
			{
				return true;
			}
			return false;
		}
		if (ResourceLoader.pointInRect(GameCanvas.pointerFrameX, GameCanvas.pointerFrameY, 0, 0, left, top)) 
		{
			if ((mask & 2) != 0) 
			{
				return true;
			}
			return false;
		}
		if (ResourceLoader.pointInRect(GameCanvas.pointerFrameX, GameCanvas.pointerFrameY, right, 0, GameCanvas.screenWidth, top)) 
		{
			if ((mask & 8) != 0) 
			{
				return true;
			}
			return false;
		}
		if (ResourceLoader.pointInRect(GameCanvas.pointerFrameX, GameCanvas.pointerFrameY, 0, bottom, GameCanvas.screenWidth, GameCanvas.screenHeight)) 
		{
			if ((mask & 0x2100) != 0) 
			{
				return true;
			}
			return false;
		}
		return false;
	}
	
	/**
	 * Touch variants give false unless pointer bit 134217728 is in the same key state; then the
	 * zone test decides.
	 */
	private boolean touchPressed(int mask) 
	{
		if (!GameCanvas.isKeyPressed(134217728)) 
		{
			return false;
		}
		return inRange(mask);
	}
	
	private boolean touchHeld(int mask) 
	{
		if (!GameCanvas.isKeyHeld(134217728)) 
		{
			return false;
		}
		return inRange(mask);
	}
	
	private boolean touchDown(int mask) 
	{
		if (!GameCanvas.isKeyActive(134217728)) 
		{
			return false;
		}
		return inRange(mask);
	}
	
	// probes one pixel step below the sprite; true when nothing supports it
	private boolean isAirborne(Sprite sprite, int[] flags) 
	{
		short oldY = sprite.screenY;
		int oldPreciseY = sprite.preciseY;
		sprite.moveBy(0, 64);
		boolean free = true;
		if (world.hitsTiles(sprite, 0, oldY, 3, true)) 
		{
			free = false;
		}
		if (free && world.hitsSolids(sprite, 0, oldY, flags, 0, 3, true)) 
		{
			free = false;
		}
		if (free && world.countOverlaps(sprite) != 0) 
		{
			free = false;
		}
		// Only y is put back; the probe moved the sprite one pixel (64 units) down.
		sprite.setPosition(sprite.preciseX, oldPreciseY);
		return free;
	}
	
	private boolean isPlayerAirborne() 
	{
		if (needsRecheck) 
		{
			cachedAirborne = isAirborne(player, emptyHits);
			needsRecheck = false;
		}
		return cachedAirborne;
	}
	
	/**
	 * Charge and special handling and physics come first, then the mode loop that every update
	 * method below repeats.
	 */
	private final void updateActor(Sprite actor) 
	{
		// Hit-stop: the player is frozen while extraBytes[0] counts down.
		if (actor.extraBytes[0] > 0) 
		{
			actor.extraBytes[0]--;
			return;
		}
		actor.modeTimer++;
		actor.extraBytes[0] *= -actor.extraBytes[0];
		// -1 for the left mask, +1 for the right, 0 for neither or both.
		int moveDir = (isDown(16402) ? -1 : 0) + (isDown(32840) ? 1 : 0);
		int resetTimer = 0;
		// Flag 2 adds gravity of 112 units (1.75 px) per frame; falling at 1440 or faster is
		// remembered for a hard landing.
		if (hasFlag(actor, 2)) 
		{
			actor.speedY += 112;
		}
		int fastFall = actor.speedY >= 1440 ? 1 : 0;
		int savedSpeed = actor.speedX;
		int nextX;
		Sprite target;
		int newSpeed;
		// Clamps speedX so the next x stays inside 0 to mapWidth-1: at 2 px (128 units) with speed
		// -320 the step becomes -128. The original speed is put back after physics.
		if ((nextX = FixedMath.toInt(actor.preciseX + actor.speedX)) < 0) 
		{
			target = actor;
			newSpeed = -actor.preciseX;
			target.speedX = newSpeed;
		}
		else if (nextX >= world.mapWidth) 
		{
			target = actor;
			newSpeed = (world.mapWidth - 1 << 6) - actor.preciseX;
			target.speedX = newSpeed;
		}
		// extraBytes[3] is set by a trap and stops physics while held.
		if (actor.extraBytes[3] == 0) 
		{
			world.applyPhysics(actor, emptyHits, false, true);
		}
		actor.speedX = savedSpeed;
		// Blinks while invulnerable.
		if (actor.extraBytes[1] > 0) 
		{
			actor.visible = !actor.visible;
		}
		else 
		{
			actor.visible = true;
		}
		// Movement may have changed footing, so the next isPlayerAirborne() call probes again instead
		// of using the cached result.
		needsRecheck = true;
		// Holding the attack mask with score 10 or more raises bonus by 1 per frame up to
		// level·10, level = min(score/10, 3); score 25 charges to 20. Releasing on the ground at
		// level 1 or more enters mode 21 for 10·level frames and spends level·10 score; releasing
		// in the air or in knockback drops the charge.
		if (actor.mode != 21 && gauge > 0) 
		{
			if (score >= 10 && isHeld(262176)) 
			{
				int level = score / 10 > 3 ? 3 : score / 10;
				if (bonus / 10 < level) 
				{
					bonus++;
				}
			}
			else if (actor.mode != 8 && !isPlayerAirborne()) 
			{
				int level;
				if ((level = bonus / 10) < 1) 
				{
					bonus = 0;
				}
				else if (level >= 1) 
				{
					bonusTimer = 10 * level;
					actor.nextMode = 21;
					score -= level * 10;
					AudioManager.playSound(4);
				}
			}
			else 
			{
				bonus = 0;
			}
		}
		// State-machine loop. Setting nextMode queues a mode change. The change runs its entry
		// actions (and resets modeTimer) in the same frame, and the loop repeats until no change is
		// pending. The same pattern drives every update method below.
		do 
		{
			// Entering a mode resets modeTimer (or sets it to resetTimer), clears the hit marker
			// extraBytes[2] and removes the companion effects.
			if (actor.nextMode != -1) 
			{
				actor.mode = actor.nextMode;
				actor.nextMode = -1;
				actor.modeTimer = resetTimer;
				actor.extraBytes[2] = 0;
				if (companion2 != null) 
				{
					world.removeSprite(companion2);
					companion2 = null;
					world.removeSprite(companion1);
					companion1 = null;
				}
				Sprite spawn;
				int stepCount;
				// Entry sets the mode's flag word. As read below: 1 start running on input, 2
				// gravity, 4 check for ledges, 8 check for landing, 16 and 256 turn when input
				// opposes facing, 32 jump allowed, 64 keep jump speed, 512 idle without input,
				// 1024 steer, 2048 read attack input, 4096 can be hit, 32768 ground friction.
				switch (actor.mode) 
				{
					case 0:
						actor.nextMode = 1;
						break;
					case 1:
						actor.speedX = 0;
						actor.setSequence(0);
						setFlags(actor, 22837);
						break;
					case 2:
						setFacingSpeed(actor, 256);
						setFlags(actor, 7990);
						break;
					case 3:
						// Launches upward at 960 units (15 px) per frame; clearing -65 keeps only
						// flag 64, so a running jump keeps its locked speed.
						actor.speedY = -960;
						actor.setSequence(3);
						clearFlags(actor, -65);
						addFlags(actor, 7426);
						break;
					case 4:
						actor.setSequence(4);
						// Clearing -8257 keeps only flags 8192 and 64.
						clearFlags(actor, -8257);
						addFlags(actor, 7434);
						break;
					case 7:
						actor.setSequence(7);
						setFlags(actor, 4373);
						break;
					case 8:
						// Knockback: backward at 256 and up at 480 units, dropping the charge.
						bonus = 0;
						setFacingSpeed(actor, -256);
						actor.speedY = -480;
						actor.setSequence(8);
						setFlags(actor, 2);
						break;
					case 9:
						// Defeat: a larger backward hop of 384 and 768 units.
						AudioManager.playSound(2);
						bonus = 0;
						actor.setSequence(9);
						setFlags(actor, 2);
						setFacingSpeed(actor, -384);
						actor.speedY = -768;
						break;
					// Attacks 10 to 12 and 16 and 17 stop in place and play the sequence of the
					// same number.
					case 10:
					case 11:
					case 12:
					case 16:
					case 17:
						if (actor.mode == 10 || actor.mode == 16) 
						{
							AudioManager.playSound(0);
						}
						actor.speedX = 0;
						actor.speedY = 0;
						actor.setSequence(actor.mode);
						setFlags(actor, 36864);
						break;
					case 13:
						// Mode 13 dashes at 896 units in the facing direction.
						actor.speedX = actor.orientation == 6 ? -896 : 896;
						actor.setSequence(actor.mode);
						setFlags(actor, 32834);
						break;
					case 14:
						actor.setSequence(actor.mode);
						actor.speedY = -960;
						clearFlags(actor, -65);
						addFlags(actor, 4098);
						break;
					case 15:
						actor.setSequence(actor.mode);
						// Mode 15 drives straight down at 960.
						actor.speedY = 960;
						addFlags(actor, 4418);
						break;
					case 18:
						actor.setSequence(14);
						clearFlags(actor, -65);
						addFlags(actor, 4096);
						break;
					case 19:
						// Mode 19 keeps only a small drift; with flags 0 there is no gravity.
						bonus = 0;
						actor.setSequence(9);
						setFlags(actor, 0);
						setFacingSpeed(actor, -64);
						actor.speedY = -192;
						break;
					case 20:
						bonus = 0;
						setFlags(actor, 32770);
						spawn = actor;
						stepCount = 19;
						spawn.setSequence(stepCount);
						break;
					case 21:
						actor.setSequence(18);
						setFlags(actor, 32768);
						break;
					case 22:
						setFlags(actor, 4102);
						spawn = actor;
						stepCount = 6;
						spawn.setSequence(stepCount);
						break;
				}
				resetTimer = 0;
			}
			switch (actor.mode) 
			{
				case 1:
					if (actor.modeTimer > 0) 
					{
						actor.advanceFrame();
					}
					break;
				case 2:
					if (actor.modeTimer > 0) 
					{
						actor.loopFrame();
					}
					break;
				case 3:
					// Flag 8 (landing check) is added one frame after takeoff, and the top of the
					// arc (speedY 0 or more) switches to falling.
					if (actor.modeTimer == 1) 
					{
						addFlags(actor, 8);
					}
					if (actor.speedY >= 0) 
					{
						actor.nextMode = 4;
					}
					break;
				case 4:
					if (actor.modeTimer > 0) 
					{
						actor.advanceFrame();
					}
					break;
				case 7:
					if (actor.modeTimer > 0 && actor.advanceFrame()) 
					{
						actor.nextMode = 1;
					}
					break;
				case 8:
					// On the ground the speed shrinks 20% per frame until below 64, then mode 7
					// recovers; 256 drops below 64 after seven frames.
					if (actor.modeTimer > 0 && !isPlayerAirborne()) 
					{
						addFlags(actor, 4);
						actor.setFrame(6, 1);
						actor.speedX = actor.speedX * 80 / 100;
						if (Math.abs(actor.speedX) < 64) 
						{
							actor.nextMode = 7;
						}
					}
					break;
				case 9:
				{
					boolean landed;
					// Defeat ends once its animation has finished and vertical speed is 0, going
					// to mode 20.
					if ((landed = actor.advanceFrame()) && Math.abs(actor.speedY) == 0) 
					{
						actor.nextMode = 20;
					}
					break;
				}
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
				{
					Sprite spawnNext;
					byte nextDir;
					// At the end of the animation the attack returns to falling or idle by
					// footing.
					actor.advanceFrame();
					if (actor.frameIndex >= actor.sequences[actor.sequenceIndex].length - 1) 
					{
						if (isPlayerAirborne()) 
						{
							spawnNext = actor;
							nextDir = 4;
						}
						else 
						{
							spawnNext = actor;
							nextDir = 1;
						}
						spawnNext.nextMode = nextDir;
					}
					// From frame 4 an attack that connected (extraBytes[2] equals the mode, set by
					// attackCheck) opens the attack window at frame 5, and modes 12 and 17 spawn
					// both companions at frame 4; an attack that missed is cancelled at frame 5.
					if (actor.mode != 13 && actor.frameIndex >= 4) 
					{
						if (actor.extraBytes[2] == actor.mode) 
						{
							if (actor.frameIndex >= 5) 
							{
								addFlags(actor, 2048);
							}
							if (actor.mode != 12 && actor.mode != 17 || actor.frameIndex != 4) 
							{
								break;
							}
							spawnEffect(0);
							spawnEffect(1);
						}
						else if (actor.frameIndex >= 5) 
						{
							if (isPlayerAirborne()) 
							{
								actor.nextMode = 4;
							}
							else 
							{
								actor.nextMode = 1;
							}
						}
					}
					break;
				}
				case 18:
					actor.advanceFrame();
					if (actor.frameIndex >= 5) 
					{
						actor.nextMode = 1;
					}
					break;
				case 20:
					// Death animation over and stopped: the game-over action is queued.
					if (actor.modeTimer > 0 && actor.advanceFrame() && actor.speedX == 0) 
					{
						pendingAction = 2;
					}
					break;
				case 21:
					// Each frame a template 28 burst appears at a random point of piece 1 and gets
					// one update right away; when bonusTimer reaches 0 the player idles and the
					// charge clears.
					bonusTimer--;
					if (bonusTimer == 0) 
					{
						actor.nextMode = 1;
						bonus = 0;
					}
					if (bonusTimer % 1 == 0) 
					{
						Sprite effect = world.templates[28].copy();
						Collision piece = actor.piece;
						effect.setScreenPosition(ResourceLoader.randomBetween(actor.screenX + piece.offsetX(1), actor.screenX + piece.offsetX(1) + piece.width(1)), ResourceLoader.randomBetween(actor.screenY + piece.offsetY(1), actor.screenY + piece.offsetY(1) + piece.height(1)));
						world.addSprite(effect);
						updateBurst(effect);
					}
					break;
				case 22:
					if (actor.modeTimer > 0 && actor.advanceFrame()) 
					{
						actor.speedX = actor.speedX * 80 / 100;
						if (Math.abs(actor.speedX) < 64) 
						{
							actor.nextMode = 7;
						}
					}
					break;
			}
			// Attack press with flag 2048: a connected attack chains (16 to 11, 11 in the air to
			// 17, 17 to 13, else mode+1); modes outside 10 to 15 that did not chain start 10 on
			// the ground or 16 in the air. continue goes to the loop test, so the new mode begins
			// this frame.
			if (hasFlag(actor, 2048)) 
			{
				if (isPressed(262176)) 
				{
					clearFlags(actor, 256);
					Sprite spawnNext;
					byte nextDir;
					if ((actor.mode >= 10 && actor.mode <= 12 || actor.mode == 16 || actor.mode == 17) && actor.extraBytes[2] == actor.mode) 
					{
						if (actor.mode == 16) 
						{
							spawnNext = actor;
							nextDir = 11;
						}
						else if (actor.mode == 11 && isPlayerAirborne()) 
						{
							spawnNext = actor;
							nextDir = 17;
						}
						else if (actor.mode == 17) 
						{
							spawnNext = actor;
							nextDir = 13;
						}
						else 
						{
							spawnNext = actor;
							nextDir = (byte) (actor.mode + 1);
						}
						spawnNext.nextMode = nextDir;
					}
					else if (actor.mode < 10 || actor.mode > 15) 
					{
						if (isPlayerAirborne()) 
						{
							spawnNext = actor;
							nextDir = 16;
						}
						else 
						{
							spawnNext = actor;
							nextDir = 10;
						}
						spawnNext.nextMode = nextDir;
					}
					clearFlags(actor, 2048);
					continue;
				}
				Sprite spawnNext;
				byte nextDir;
				// Up (mask 4100) after a connected 12 or 17 goes to mode 14; down (8448) turns 17
				// into 15 and 12 into 18.
				if (isPressed(4100) && actor.extraBytes[2] == actor.mode) 
				{
					if (actor.mode == 12) 
					{
						spawnNext = actor;
						nextDir = 14;
						spawnNext.nextMode = nextDir;
					}
					else if (actor.mode == 17) 
					{
						spawnNext = actor;
						nextDir = 14;
						spawnNext.nextMode = nextDir;
					}
				}
				else if (isPressed(8448) && actor.extraBytes[2] == actor.mode) 
				{
					if (actor.mode == 17) 
					{
						spawnNext = actor;
						nextDir = 15;
						spawnNext.nextMode = nextDir;
					}
					else if (actor.mode == 12) 
					{
						spawnNext = actor;
						nextDir = 18;
						spawnNext.nextMode = nextDir;
					}
				}
			}
			// Flag 512 returns to idle when there is no horizontal input.
			if (hasFlag(actor, 512) && moveDir == 0) 
			{
				actor.setSequence(2);
				actor.nextMode = 1;
			}
			// 1 when input points away from the facing; orientation 2 is +x and 6 is -x.
			int againstFacing = moveDir != 0 && (moveDir > 0 ? actor.orientation == 6 : actor.orientation == 2) ? 1 : 0;
			if (hasFlag(actor, 1) && moveDir != 0) 
			{
				actor.setFrame(1, 4);
				actor.nextMode = 2;
			}
			if (hasFlag(actor, 16) && againstFacing != 0) 
			{
				actor.setSequence(1);
				actor.nextMode = 2;
			}
			if (hasFlag(actor, 256) && againstFacing != 0) 
			{
				actor.rotate(2);
				clearFlags(actor, 64);
			}
			// Steering sets speedX to 256 per input direction unless flag 64 holds the jump speed;
			// input against the facing drops that flag.
			if (hasFlag(actor, 1024)) 
			{
				if (againstFacing != 0) 
				{
					clearFlags(actor, 64);
				}
				if (!hasFlag(actor, 64)) 
				{
					actor.speedX = moveDir * 256;
				}
			}
			// Jump on mask 4110; with a direction held and mask 10 pressed it also takes 256 in
			// the facing and locks that speed with flag 64.
			if (hasFlag(actor, 32) && isPressed(4110)) 
			{
				actor.nextMode = 3;
				if (moveDir != 0 && isPressed(10)) 
				{
					actor.speedX = playerFacingOffset(256);
					addFlags(actor, 64);
				}
			}
			applyFriction(actor, 32768);
			// Footing changed: with flag 4 the actor lost the ground, with flag 8 it touched down.
			// Modes 10 and 21 re-enter themselves and keep their timer.
			if (hasFlag(actor, 12) && (hasFlag(actor, 4) ? isPlayerAirborne() : !isPlayerAirborne())) 
			{
				if (actor.mode == 10) 
				{
					actor.nextMode = 10;
					resetTimer = actor.modeTimer;
				}
				else if (actor.mode == 21) 
				{
					actor.nextMode = 21;
					resetTimer = actor.modeTimer;
				}
				else if (hasFlag(actor, 4)) 
				{
					// A moving actor probes a drop of one tile less a pixel; if that move reports
					// no bit 1 hit it falls. y is restored either way, so small steps down do not
					// start a fall.
					int savedY = actor.preciseY;
					if (actor.speedX == 0 || !ResourceLoader.hasBits(world.moveSprite(actor, emptyHits, true, 0, world.tileHeight - 1 << 6), 1)) 
					{
						actor.nextMode = 4;
					}
					actor.setPosition(actor.preciseX, savedY);
				}
				else if (actor.speedY >= 0) 
				{
					Sprite spawnNext;
					byte nextDir;
					// Landing from 1440 or faster goes to hard landing 22, otherwise to idle with
					// sequence 5.
					if (fastFall != 0) 
					{
						spawnNext = actor;
						nextDir = 22;
					}
					else 
					{
						actor.setSequence(5);
						spawnNext = actor;
						nextDir = 1;
					}
					spawnNext.nextMode = nextDir;
				}
			}
			// Below the map: 10 gauge lost and mode 19; an empty gauge queues game over, otherwise
			// scene mode 3 respawns. Gauge 15 drops to 5 and respawns.
			if (actor.mode != 19 && actor.screenY - actor.getHeight() > world.mapHeight) 
			{
				gauge -= 10;
				lostCount++;
				if (gauge <= 0) 
				{
					actor.nextMode = 19;
					pendingAction = 2;
					actor.speedX = 0;
					actor.speedY = 0;
				}
				else 
				{
					GameCanvas.clearInput();
					actor.nextMode = 19;
					nextMode = 3;
				}
			}
		} while (actor.nextMode != -1);
		// Input is enabled again for the next frame; dialog mode clears it before each call.
		canInteract = true;
	}
	
	/**
	 * Companion 0 (sequence 0) and 1 (sequence 1) are template 27 copies; updateAll() re-places
	 * them every frame.
	 */
	private void spawnEffect(int which) 
	{
		Sprite effect = world.templates[27].copy();
		if (which == 0) 
		{
			effect.setSequence(0);
			companion1 = effect;
		}
		else 
		{
			effect.setSequence(1);
			companion2 = effect;
		}
		world.addSprite(effect);
		placeCompanion(effect);
	}
	
	/**
	 * Puts a companion one body width behind the player, sequence 0 raised by the player's height,
	 * and steps its animation.
	 */
	private void placeCompanion(Sprite companion) 
	{
		companion.setScreenPosition(player.screenX + (player.orientation == 2 ? -player.piece.width(0) : player.piece.width(0)), player.screenY + (companion.sequenceIndex == 0 ? -player.getHeight() : 0));
		companion.loopFrame();
	}
	
	// friction: slows horizontal speed when the sprite stands on ground
	private final void applyFriction(Sprite sprite, int flag) 
	{
		if (!isAirborne(sprite, emptyHits)) 
		{
			if (hasFlag(sprite, flag)) 
			{
				// Slows by 128 units per frame toward 0 without crossing it; 300 goes 172, 44, 0.
				sprite.speedX = sprite.speedX > 0 ? sprite.speedX - 128 > 0 ? sprite.speedX - 128 : 0 : sprite.speedX + 128 > 0 ? 0 : sprite.speedX + 128;
			}
		}
	}
	
	/**
	 * Effects 3 and 5 choose their first mode from extraBytes[5], the spawn entry's low bits:
	 * effect 3 gets 3 for 0, else 2; effect 5 gets 3, 2 or 13 for 0, 1 and others. Other effects
	 * keep their queued mode.
	 */
	private static void applySpawnMode(Sprite sprite) 
	{
		Sprite other;
		byte nextDir;
		switch (sprite.effect) 
		{
			case 3:
				if (sprite.extraBytes[5] == 0) 
				{
					other = sprite;
					nextDir = 3;
				}
				else 
				{
					other = sprite;
					nextDir = 2;
				}
				break;
			case 5:
				if (sprite.extraBytes[5] == 0) 
				{
					other = sprite;
					nextDir = 3;
				}
				else if (sprite.extraBytes[5] == 1) 
				{
					other = sprite;
					nextDir = 2;
				}
				else 
				{
					other = sprite;
					nextDir = 13;
				}
				break;
			default:
				return;
		}
		other.nextMode = nextDir;
	}
	
	/**
	 * True when the sprite's bounds reach outside the map on any side; the camera is not involved.
	 */
	private final boolean isOffscreen(Sprite sprite) 
	{
		if (sprite.screenX + sprite.boundsLeft >= 0 && sprite.screenX + sprite.boundsLeft + sprite.getWidth() <= world.mapWidth && sprite.screenY + sprite.boundsTop >= 0 && sprite.screenY + sprite.boundsTop + sprite.getHeight() <= world.mapHeight) 
		{
			return false;
		}
		return true;
	}
	
	// runs the script of a generic enemy from templateTable
	private final void updateMob(Sprite mob, int index) 
	{
		// Effect 7 gets a template 17 partner on its first update, linked both ways through
		// parent.
		if (mob.effect == 7 && mob.parent == null) 
		{
			Sprite spawn = world.templates[17].copy();
			world.addSprite(spawn);
			mob.parent = spawn;
			spawn.parent = mob;
		}
		// Hit-stop: the mob shakes in place while extraBytes[0] counts down.
		if (mob.extraBytes[0] > 0) 
		{
			mob.extraBytes[0]--;
			updateShake(mob);
			return;
		}
		// Leaving the map removes the mob and its partner.
		if (isOffscreen(mob)) 
		{
			if (mob.parent != null) 
			{
				world.removeSprite(mob.parent);
				mob.parent = null;
			}
			world.removeAt(mob.group, index);
			return;
		}
		if (!mob.enabled) 
		{
			// While not enabled, offscreenTimer counts down. The mob is dropped after about 200 frames if
			// it is right of the player, and 66 if it is left. Any linked parent sprite goes with
			// it.
			if (mob.offscreenTimer-- <= (mob.screenX > player.screenX ? -200 : -66)) 
			{
				if (mob.parent != null) 
				{
					world.removeSprite(mob.parent);
					mob.parent = null;
				}
				world.removeAt(mob.group, index);
				return;
			}
		}
		else 
		{
			mob.offscreenTimer = 0;
		}
		int[][] table;
		// With header flag 0x800, a disabled mob runs only while its mode or queued mode is 0, 1,
		// 6, 7 or 8 (the bits of 0x1c3).
		if (((table = templateTable[mob.effect])[0][3] & 0x800) != 0 && !mob.enabled && (((mob.nextMode != -1 ? 1 << mob.nextMode : 0) | 1 << mob.mode) & 0x1c3) == 0) 
		{
			return;
		}
		// extraBytes[3] skips whole frames; a mode 9 jump sets it to 3 at the top of its arc.
		if (mob.extraBytes[3] > 0) 
		{
			mob.extraBytes[3]--;
			return;
		}
		mob.modeTimer++;
		int oldSpeedY = mob.speedY;
		int gravityOn = 1;
		// While stunned (extraBytes[2] above 0) gravity and movement stop, except in modes 9 and
		// 10.
		if (mob.mode != 10 && mob.mode != 9 && mob.extraBytes.length > 2 && mob.extraBytes[2] > 0) 
		{
			gravityOn = 0;
		}
		if (gravityOn != 0 && hasFlag(mob, 1)) 
		{
			// In mode 9, the frame where speedY turns from up to down pauses the mob for 3 frames.
			if (mob.mode == 9) 
			{
				mob.speedY += 112;
				if (oldSpeedY <= 0 && mob.speedY > 0) 
				{
					mob.extraBytes[3] = 3;
					return;
				}
			}
			else 
			{
				mob.speedY += 112;
			}
		}
		int hits = 0;
		if (gravityOn != 0) 
		{
			applyFriction(mob, 4096);
		}
		int startY = mob.preciseY;
		int preMoveY = mob.preciseY;
		if (gravityOn != 0) 
		{
			// Flag 2 uses tile physics behind the map-edge clamp, with flags 4, 8 and 16 as
			// options; with flag 8 the speed is restored afterwards. Without flag 2 the mob moves
			// freely by its velocity.
			if (hasFlag(mob, 2)) 
			{
				int savedSpeedX = mob.speedX;
				int nextX;
				Sprite target;
				int newSpeed;
				if ((nextX = FixedMath.toInt(mob.preciseX + mob.speedX)) < 0) 
				{
					target = mob;
					newSpeed = -mob.preciseX;
					target.speedX = newSpeed;
				}
				else if (nextX >= world.mapWidth) 
				{
					target = mob;
					newSpeed = (world.mapWidth - 1 << 6) - mob.preciseX;
					target.speedX = newSpeed;
				}
				hits = world.stepPhysics(mob, emptyHits, hasFlag(mob, 4), hasFlag(mob, 8), hasFlag(mob, 16));
				if (hasFlag(mob, 8)) 
				{
					mob.speedX = savedSpeedX;
				}
			}
			else 
			{
				mob.moveByVelocity();
			}
		}
		// Flag 32 keeps x inside the map.
		if (hasFlag(mob, 32)) 
		{
			Sprite target;
			int newX;
			if (mob.screenX < 0) 
			{
				target = mob;
				newX = 0;
				target.setPosition(newX, mob.preciseY);
			}
			else if (mob.screenX >= world.mapWidth) 
			{
				target = mob;
				newX = world.mapWidth - 1 << 6;
				target.setPosition(newX, mob.preciseY);
			}
		}
		do 
		{
			// A mode row of templateTable is laid out as: [0] the flag word given to setFlags,
			// [1] the sequence used when flag 128 is set, then opcodes from index 2. Row 0 is the
			// header and is only read on entry to mode 0.
			int[] script = table[mob.mode];
			if (mob.nextMode != -1) 
			{
				mob.mode = mob.nextMode;
				mob.nextMode = -1;
				mob.modeTimer = 0;
				script = table[mob.mode];
				switch (mob.mode) 
				{
					case 0:
						// Header row: [0] base health, [1] first mode, [2] contact damage, [3]
						// flags. Health grows with difficulty by half the base for each step.
						// For example, base 12 with difficulty 1 gives 12 + 1 × 6 = 18.
						mob.extraShorts[0] = (short) (script[0] + difficulty * (script[0] >> 1));
						// First mode from the header, or the spawn entry's stride when the header
						// holds -1; applySpawnMode() may override it, and continue enters that
						// mode in the same frame.
						mob.nextMode = (byte) (script[1] != -1 ? script[1] : mob.stride);
						applySpawnMode(mob);
						continue;
					default:
						// Entry of other modes: flag 128 sets the row's sequence, 8192 stops the
						// mob, 32768 turns it to the player, and 64 records the home position once
						// for opcode 108.
						setFlags(mob, script[0]);
						if (hasFlag(mob, 128)) 
						{
							mob.setSequence(script[1]);
						}
						if (hasFlag(mob, 8192)) 
						{
							mob.speedX = 0;
							mob.speedY = 0;
						}
						if (hasFlag(mob, 32768) && (mob.orientation == 2 ? mob.screenX > player.screenX : mob.screenX < player.screenX)) 
						{
							mob.rotate(2);
						}
						if (hasFlag(mob, 64) && mob.extraShorts[1] == 0 && mob.extraShorts[2] == 0) 
						{
							mob.extraShorts[1] = mob.screenX;
							mob.extraShorts[2] = mob.screenY;
						}
						break;
				}
			}
			// extraBytes[1] holds the player attack mode that last hit this mob, so one attack
			// hits once; it clears when the player changes mode.
			if (player.mode != mob.extraBytes[1] && mob.extraBytes[1] != 0) 
			{
				mob.extraBytes[1] = 0;
			}
			// Stunned: the script does not run, and the countdown goes twice as fast once the
			// hitting attack has ended.
			if (mob.extraBytes.length > 2 && mob.extraBytes[2] > 0) 
			{
				mob.extraBytes[2]--;
				if (mob.extraBytes[1] == 0) 
				{
					mob.extraBytes[2]--;
				}
				return;
			}
			// Opcodes start at index 2; each reads its operands at pc and steps past them. Opcodes
			// 4 and 35 leave the switch into the shared test after it.
			int pc = 2;
			while (pc < script.length) 
			{
				switch (script[pc++]) 
				{
					// 1: turn to face the player.
					case 1:
						if (mob.orientation == 2 ? mob.screenX > player.screenX : mob.screenX < player.screenX) 
						{
							mob.rotate(2);
						}
						continue;
					// 3 [piece, mode]: go to mode when that piece touches the player.
					case 3:
						if (Sprite.collides(mob, script[pc], player, 0, false)) 
						{
							mob.nextMode = (byte) script[pc + 1];
						}
						pc += 2;
						continue;
					case 4:
						break;
					// 5 [mode]: go to mode on any hit bit of 71.
					case 5:
						if (ResourceLoader.hasBits(hits, 71)) 
						{
							mob.nextMode = (byte) script[pc];
						}
						pc++;
						continue;
					// 6 [frames, mode]: go to mode once the timer reaches frames, rewinding the
					// animation.
					case 6:
						if (mob.modeTimer >= script[pc]) 
						{
							mob.nextMode = (byte) script[pc + 1];
							mob.setFrame(mob.sequenceIndex, 0);
						}
						pc += 2;
						continue;
					// 7 [time, piece, template, stride]: at that frame spawns a child at the
					// piece, facing like the mob; a positive stride is also its first mode. The
					// child gets one update at once with the last index of group 5.
					case 7:
						if (mob.modeTimer == script[pc]) 
						{
							Sprite spawn;
							if ((spawn = world.templates[script[pc + 2]].copy()).orientation != mob.orientation) 
							{
								spawn.rotate(2);
							}
							spawn.setScreenPosition(mob.screenX + mob.piece.offsetX(script[pc + 1]), mob.screenY + mob.piece.offsetY(script[pc + 1]));
							spawn.stride = (byte) script[pc + 3];
							if (spawn.stride > 0) 
							{
								spawn.nextMode = (byte) script[pc + 3];
							}
							world.addSprite(spawn);
							if (spawn.effect == 13) 
							{
								updateHomingShot(spawn, world.groups[5].length - 1);
							}
							else 
							{
								updateMob(spawn, world.groups[5].length - 1);
							}
						}
						pc += 4;
						continue;
					// 10 removes a disabled mob, 11 removes it at the end of its animation, 12
					// removes it with its partner and steps over one operand.
					case 10:
						if (!mob.enabled) 
						{
							world.removeAt(5, index);
						}
						continue;
					case 11:
						if (mob.modeTimer > 0 && mob.advanceFrame()) 
						{
							world.removeAt(5, index);
						}
						continue;
					case 12:
						if (mob.modeTimer >= 0) 
						{
							if (mob.parent != null) 
							{
								world.removeSprite(mob.parent);
								mob.parent = null;
							}
							world.removeAt(5, index);
						}
						pc++;
						continue;
					// 13 loops and 14 advances the animation after the first frame.
					case 13:
						if (mob.modeTimer > 0) 
						{
							mob.loopFrame();
						}
						continue;
					case 14:
						if (mob.modeTimer > 0) 
						{
							mob.advanceFrame();
						}
						continue;
					// 19 [time, piece, sequence]: spawns an effect at that frame.
					case 19:
						if (mob.modeTimer == script[pc]) 
						{
							spawnAtActor(script[pc + 2], mob, script[pc + 1], mob.variant);
						}
						pc += 3;
						continue;
					// 20 removes on hit bit 1; 21 [piece, sequence] spawns an effect on it; 22
					// spawns the effect and removes at the end of the animation; 23 [mode] goes to
					// mode at the end of the animation.
					case 20:
						if (ResourceLoader.hasBits(hits, 1)) 
						{
							world.removeAt(5, index);
						}
						continue;
					case 21:
						if (ResourceLoader.hasBits(hits, 1)) 
						{
							spawnAtActor(script[pc + 1], mob, script[pc], mob.variant);
						}
						pc += 2;
						continue;
					case 22:
						if (mob.modeTimer > 0 && mob.advanceFrame()) 
						{
							spawnAtActor(script[pc + 1], mob, script[pc], mob.variant);
							world.removeAt(5, index);
						}
						pc += 2;
						continue;
					case 23:
						if (mob.modeTimer > 0 && mob.advanceFrame()) 
						{
							mob.nextMode = (byte) script[pc];
						}
						pc++;
						continue;
					// 26 [period, x]: on the last frame of each period a 50% chance to turn;
					// period 50 checks at frames 49, 99 and so on.
					case 26:
						if (mob.modeTimer % script[pc] == script[pc] - 1 && ResourceLoader.randomBetween(1, 100) <= 50) 
						{
							mob.rotate(2);
						}
						pc += 2;
						continue;
					// 29: a disabled mob past the camera edge it faces is removed.
					case 29:
						if (!mob.enabled && (mob.orientation == 2 ? mob.screenX >= world.camera.x + world.camera.worldWidth : mob.screenX < world.camera.x)) 
						{
							world.removeAt(5, index);
						}
						continue;
					// 31 [period, piece, sequence]: every period frames an effect at a random
					// point of the piece.
					case 31:
						if (mob.modeTimer % script[pc] == 0) 
						{
							spawnActor(script[pc + 2], ResourceLoader.randomBetween(mob.screenX + mob.piece.offsetX(script[pc + 1]), mob.screenX + mob.piece.offsetEnd(script[pc + 1]) - 1), ResourceLoader.randomBetween(mob.screenY + mob.piece.offsetY(script[pc + 1]), mob.screenY + mob.piece.offsetBottom(script[pc + 1]) - 1), mob.variant, -1);
						}
						pc += 3;
						continue;
					// 32 [frames, mode]: go to mode once that many frames passed and the mob
					// stands on ground.
					case 32:
						if (mob.modeTimer >= script[pc] && !isAirborne(mob, emptyHits)) 
						{
							mob.nextMode = (byte) script[pc + 1];
						}
						pc += 2;
						continue;
					// 33 [frame, up, forward]: hops at that frame; a hit result of 2 or standing
					// on ground stops the forward speed.
					case 33:
						if (mob.frameIndex == script[pc++]) 
						{
							mob.speedY = -script[pc++];
							setFacingSpeed(mob, script[pc++]);
							mob.loopFrame();
							continue;
						}
						if (hits == 2) 
						{
							setFacingSpeed(mob, 0);
							mob.loopFrame();
							pc += 2;
							continue;
						}
						if (isAirborne(mob, emptyHits)) 
						{
							pc += 2;
							continue;
						}
						setFacingSpeed(mob, 0);
						mob.loopFrame();
						pc += 2;
						continue;
					// 34 [piece, mode]: like 3, but only on the last frame of the animation; 35
					// runs the shared test only on the last frame.
					case 34:
						if (Sprite.collides(mob, script[pc], player, 0, false) && mob.frameIndex == mob.sequences[mob.sequenceIndex].length - 1) 
						{
							mob.nextMode = (byte) script[pc + 1];
						}
						pc += 2;
						continue;
					case 35:
						if (mob.frameIndex != mob.sequences[mob.sequenceIndex].length - 1) 
						{
							pc += 2;
							continue;
						}
						break;
					// 36 [mode]: when stopped on the ground, go to mode with the spawn choice
					// applied.
					case 36:
						if (mob.speedX == 0 && mob.speedY == 0 && !isAirborne(mob, emptyHits)) 
						{
							mob.nextMode = (byte) script[pc];
							applySpawnMode(mob);
						}
						pc++;
						continue;
					// 37 [speed]: constant speed in the facing direction.
					case 37:
						mob.speedX = mob.orientation == 2 ? script[pc] : -script[pc];
						pc++;
						continue;
					// 38: when the last move changed y, turn, undo the move and go the other way,
					// so the mob stays on its ledge.
					case 38:
						if (mob.preciseY != preMoveY) 
						{
							mob.rotate(2);
							mob.moveBy(-2 * mob.speedX, startY - mob.preciseY);
							startY = mob.preciseY;
							mob.speedX *= -1;
							mob.speedY = 0;
						}
						continue;
					// 39 [frame]: loop the animation until that frame; 40 [frame, speed]: set the
					// speed at that frame.
					case 39:
						if (mob.modeTimer > 0 && mob.frameIndex < script[pc]) 
						{
							mob.loopFrame();
						}
						pc++;
						continue;
					case 40:
						if (mob.frameIndex == script[pc]) 
						{
							setFacingSpeed(mob, script[pc + 1]);
						}
						pc += 2;
						continue;
					// 41 [mode]: on hit bits 0x11 go to mode; this opcode ends the update for the
					// frame.
					case 41:
						if ((hits & 0x11) != 0) 
						{
							mob.nextMode = (byte) script[pc];
							applySpawnMode(mob);
						}
						return;
					// 42 [forward, vertical]: launch speed on the first frame.
					case 42:
						if (mob.modeTimer == 0) 
						{
							setFacingSpeed(mob, script[pc]);
							mob.speedY = script[pc + 1];
						}
						pc += 2;
						continue;
					// 43 [effect, count, mode, test], only for spawn choice 2: counts group 5
					// sprites of that effect. Test 0 goes to mode with at least count at the first
					// or last frame; otherwise with at most count. A match ends the script.
					case 43:
					{
						if (mob.extraBytes[5] != 2) 
						{
							pc += 4;
							continue;
						}
						int matches = 0;
						int k;for (k = 0; k < world.groups[5].length; k++) 
						{
							if (world.groups[5][k].effect == script[pc]) 
							{
								matches++;
							}
						}
						if (script[pc + 3] == 0) 
						{
							if (matches >= script[pc + 1] && (mob.frameIndex == mob.sequences[mob.sequenceIndex].length - 1 || mob.frameIndex == 0)) 
							{
								mob.nextMode = (byte) script[pc + 2];
								pc = script.length;
								continue;
							}
						}
						else if (matches <= script[pc + 1]) 
						{
							mob.nextMode = (byte) script[pc + 2];
							pc = script.length;
							continue;
						}
						pc += 4;
						continue;
					}
					// 44 [frame, speed]: speed only on that frame, otherwise 0.
					case 44:
						if (mob.frameIndex == script[pc]) 
						{
							setFacingSpeed(mob, script[pc + 1]);
						}
						else 
						{
							mob.speedX = 0;
						}
						pc += 2;
						continue;
					// 45 [frames, range, mode]: after frames, with the player within range and the
					// partner's angle at -5760 (facing -x) or 17280, go to mode and make the
					// partner throw. Angles use 64 units per degree, so 17280 is 270°.
					case 45:
						if (mob.modeTimer < script[pc]) 
						{
							pc += 3;
							continue;
						}
						if (Math.abs(mob.screenX - player.screenX) < script[pc + 1]) 
						{
							int wantSpeed = mob.orientation == 6 ? -5760 : 17280;
							if (mob.parent.extraShorts[1] == wantSpeed) 
							{
								mob.nextMode = (byte) script[pc + 2];
								mob.parent.nextMode = 2;
							}
						}
						pc += 3;
						continue;
					// 46 [reverse]: on hit bits 6 turn, and with reverse 1 also flip the speed.
					case 46:
						if (ResourceLoader.hasBits(hits, 6)) 
						{
							mob.rotate(2);
							if (script[pc] == 1) 
							{
								mob.speedX *= -1;
							}
						}
						pc++;
						continue;
					// 100 stops fully and 101 stops horizontally on the first frame.
					case 100:
						if (mob.modeTimer == 0) 
						{
							mob.speedX = 0;
							mob.speedY = 0;
						}
						continue;
					case 101:
						if (mob.modeTimer == 0) 
						{
							mob.speedX = 0;
						}
						continue;
					// 102 [period, percent, speed, flip]: every period frames moves forward with
					// percent chance, else backward; flip 1 turns to match.
					case 102:
						if (mob.modeTimer % script[pc] == 0) 
						{
							mob.speedX = (ResourceLoader.randomBetween(1, 100) <= script[pc + 1] ? 1 : -1) * offsetFor(mob, script[pc + 2]);
							if (script[pc + 3] == 1) 
							{
								flipIfNeeded(mob);
							}
						}
						pc += 4;
						continue;
					// 103 [speed, min, max, fallback]: aims at the player's middle with the angle
					// clamped to min..max, mirrored by 11520 (180°) when facing -x; a player
					// behind the mob gets the fallback angle.
					case 103:
						if (mob.modeTimer == 0) 
						{
							int aim;
							if (mob.orientation == 2 ? player.screenX <= mob.screenX : player.screenX >= mob.screenX) 
							{
								aim = mob.orientation == 2 ? script[pc + 3] : script[pc + 3] + 11520;
							}
							else 
							{
								int angle = FixedMath.atan2(player.preciseY + (player.piece.offsetY(0) + (player.piece.height(0) >> 1) << 6) - mob.preciseY, player.preciseX - mob.preciseX);
								int minAngle;
								int maxAngle;
								int baseAngle;
								if (mob.orientation == 2) 
								{
									baseAngle = angle;
									minAngle = script[pc + 1];
									maxAngle = script[pc + 2];
								}
								else 
								{
									baseAngle = angle;
									minAngle = script[pc + 1] + 11520;
									maxAngle = script[pc + 2] + 11520;
								}
								aim = ResourceLoader.clamp(baseAngle, minAngle, maxAngle);
							}
							mob.speedX = FixedMath.scale(script[pc], FixedMath.cos(aim));
							mob.speedY = FixedMath.scale(script[pc], FixedMath.sin(aim));
						}
						pc += 4;
						continue;
					// 104 [up, fallback]: lobs at the player. It launches up at that speed and
					// solves the fall under gravity 112 (224 is twice it) for the frames to reach
					// the player's height; the horizontal speed is the x distance over those
					// frames, or the fallback when that time is not positive.
					case 104:
						if (mob.modeTimer == 0) 
						{
							int aim;
							int ySpeed;
							Sprite target;
							int timer;
							if ((ySpeed = FixedMath.scale(aim = -script[pc], aim) + 224 * (player.screenY + player.piece.offsetY(0) - mob.screenY)) < 0) 
							{
								target = mob;
								timer = script[pc + 1];
							}
							else 
							{
								int tileSpan;
								if ((tileSpan = FixedMath.toInt(FixedMath.divide(-aim + FixedMath.sqrt(ySpeed), 112))) <= 0) 
								{
									target = mob;
									timer = script[pc + 1];
								}
								else 
								{
									target = mob;
									timer = Math.abs(mob.preciseX - player.preciseX) / tileSpan;
								}
							}
							setFacingSpeed(target, timer);
							mob.speedY = aim;
						}
						pc += 2;
						continue;
					// 105 [speed]: keep moving forward, resetting the speed when it was pushed
					// backward.
					case 105:
						if (mob.modeTimer == 0 || (mob.orientation == 2 ? mob.speedX < 0 : mob.speedX > 0)) 
						{
							setFacingSpeed(mob, script[pc]);
						}
						pc++;
						continue;
					// 108 [speed, amplitude, period]: moves forward and bobs on a sine around the
					// home y; the timer becomes degrees, then <<6 angle units. With period 60,
					// frame 15 is 90°.
					case 108:
						setFacingSpeed(mob, script[pc]);
						mob.setPosition(mob.preciseX, (mob.extraShorts[2] << 6) + script[pc + 1] * FixedMath.sin(360 * (mob.modeTimer % 360) / script[pc + 2] << 6));
						pc += 3;
						continue;
					// 115 [mode]: hops forward at 640 and up at 960, going to mode at the top of
					// the arc.
					case 115:
						if (mob.modeTimer == 0) 
						{
							setFacingSpeed(mob, 640);
							mob.speedY = -960;
						}
						if (oldSpeedY <= 0 && mob.speedY > 0) 
						{
							mob.nextMode = (byte) script[pc];
						}
						pc++;
						continue;
					default:
						continue;
				}
				// Shared test of opcodes 4 and 35 [piece, mode]: go to mode when the piece does
				// not touch the player.
				if (!Sprite.collides(mob, script[pc], player, 0, false)) 
				{
					mob.nextMode = (byte) script[pc + 1];
				}
				pc += 2;
			}
		} while (mob.nextMode != -1);
	}
	
	/**
	 * A sprite's flag word lives in extraInts[0].
	 */
	private static void setFlags(Sprite sprite, int value) 
	{
		sprite.extraInts[0] = value;
	}
	
	private static void addFlags(Sprite sprite, int value) 
	{
		sprite.extraInts[0] |= value;
	}
	
	private static void clearFlags(Sprite sprite, int value) 
	{
		sprite.extraInts[0] &= ~value;
	}
	
	/**
	 * True when any bit of value is set.
	 */
	private static boolean hasFlag(Sprite sprite, int value) 
	{
		return ResourceLoader.hasBits(sprite.extraInts[0], value);
	}
	
	private final int playerFacingOffset(int value) 
	{
		return offsetFor(player, value);
	}
	
	/**
	 * value toward the facing: positive for orientation 2, negative otherwise.
	 */
	private static int offsetFor(Sprite sprite, int value) 
	{
		if (sprite.orientation == 2) 
		{
			return value;
		}
		return -value;
	}
	
	private static void setFacingSpeed(Sprite sprite, int value) 
	{
		sprite.speedX = sprite.orientation == 2 ? value : -value;
	}
	
	/**
	 * Turns the sprite to match the sign of its horizontal speed.
	 */
	private static void flipIfNeeded(Sprite sprite) 
	{
		if (sprite.speedX > 0 && sprite.orientation == 6 || sprite.speedX < 0 && sprite.orientation == 2) 
		{
			sprite.rotate(2);
		}
	}
	
	/**
	 * Effect from template 24 showing sequence at x, y; updateAll() removes it when its animation
	 * ends and keeps sequence 4 on the player.
	 */
	private final Sprite spawnActor(int sequence, int x, int y, int rotation, int layer) 
	{
		Sprite sprite;
		(sprite = world.templates[24].copy()).setSequence(sequence);
		sprite.setScreenPosition(x, y);
		sprite.rotate(rotation);
		// Only positive layers set drawLayer; effects always go into group 9.
		if (layer > 0) 
		{
			sprite.drawLayer = (byte) layer;
		}
		world.addToGroup(9, sprite);
		return sprite;
	}
	
	private final void spawnAtActor(int sequence, Sprite actor, int piece, int rotation, int layer) 
	{
		if (piece < 0) 
		{
			spawnActor(sequence, actor.screenX, actor.screenY, rotation, layer);
		}
		else 
		{
			spawnActor(sequence, actor.screenX + actor.piece.offsetX(piece), actor.screenY + actor.piece.offsetY(piece), rotation, layer);
		}
	}
	
	private final void spawnAtActor(int sequence, Sprite actor, int piece, int rotation) 
	{
		spawnAtActor(sequence, actor, piece, rotation, -1);
	}
	
	/**
	 * Spawns an effect at a random point where the two pieces overlap.
	 */
	private final void spawnBetween(int sequence, Sprite actor, int pieceA, Sprite other, int pieceB, int rotation) 
	{
		int[] values = randomOverlapPoint(actor, pieceA, other, pieceB);
		spawnActor(sequence, values[0], values[1], rotation, -1);
	}
	
	/**
	 * Returns the sprite when the player's piece 1 touches its piece 1.
	 */
	private final Sprite checkTrigger(Sprite sprite) 
	{
		if (Sprite.collides(player, 1, sprite, 1, true)) 
		{
			return sprite;
		}
		return null;
	}
	
	// shakes a hit sprite left and right around its original position
	private static void updateShake(Sprite sprite) 
	{
		if (sprite.extraBytes.length <= 4) 
		{
			return;
		}
		// 100 marks a new hit: the x is saved and 5 frames of one-pixel shaking start, alternating
		// sides each frame.
		if (sprite.extraBytes[4] == 100) 
		{
			sprite.extraShorts[1] = sprite.screenX;
			sprite.extraBytes[4] = (byte) (sprite.orientation == 2 ? -1 : 1);
			sprite.modeTimer = 5;
		}
		if (sprite.extraBytes[4] != 0) 
		{
			sprite.modeTimer--;
			sprite.setScreenPosition(sprite.extraShorts[1] + sprite.extraBytes[4], sprite.screenY);
			sprite.extraBytes[4] *= -1;
			if (sprite.modeTimer == 0) 
			{
				sprite.setScreenPosition(sprite.extraShorts[1], sprite.screenY);
				sprite.extraShorts[1] = 0;
				sprite.extraBytes[4] = 0;
			}
		}
		// A hit-stop that already ended puts the sprite back at once.
		if (sprite.extraBytes[0] == 0 && sprite.extraBytes[4] != 0) 
		{
			sprite.setScreenPosition(sprite.extraShorts[1], sprite.screenY);
			sprite.extraShorts[1] = 0;
			sprite.extraBytes[4] = 0;
		}
	}
	
	/**
	 * Handles at most one damaging sprite per frame, and only while the player has flag 4096, no
	 * hit-stop and no invulnerability left.
	 */
	private final void hitCheck(int mask) 
	{
		if (hasFlag(player, 4096) && player.extraBytes[0] == 0) 
		{
			if (player.extraBytes[1] > 0) 
			{
				player.extraBytes[1]--;
				return;
			}
			int length = world.groups[mask].length;
			while (--length >= 0) 
			{
				Sprite sprite;
				// Sprites with flag 16384 do not hurt.
				if (hasFlag(sprite = world.groups[mask][length], 16384)) 
				{
					continue;
				}
				int hitIndex = -1;
				// Piece 1 or 2 hits when its flag bits above the low 16 share a bit with the
				// player's piece 0 and the boxes collide.
				if ((sprite.piece.flags[1] & player.piece.flags[0] & ~0xffff) != 0 && Sprite.collides(sprite, 1, player, 0, false)) 
				{
					hitIndex = 1;
				}
				if (sprite.piece.flags.length > 2 && (sprite.piece.flags[2] & player.piece.flags[0] & ~0xffff) != 0 && Sprite.collides(sprite, 2, player, 0, true)) 
				{
					hitIndex = 2;
				}
				if (hitIndex != -1) 
				{
					// Effect 14 grabs a living player outside knockback instead of damaging.
					if (sprite.effect == 14 && gauge > 0 && player.mode != 8) 
					{
						sprite.nextMode = 1;
						return;
					}
					sprite.extraBytes[0] = 1;
					int[] data = templateTable[sprite.effect][0];
					// Damage is the header value plus half of it per difficulty step, capped at
					// the gauge. For example, 10 with difficulty 0 empties the 70 gauge in 7
					// hits.
					gauge -= Math.min(gauge, data[2] + difficulty * (data[2] >> 1));
					lostCount++;
					spawnBetween(2, sprite, hitIndex, player, 0, player.variant);
					if (gauge <= 0) 
					{
						player.nextMode = 9;
						updateActor(player);
					}
					else 
					{
						player.extraBytes[0] = 1;
						player.extraBytes[1] = 15;
						// The player is turned to face the attacker so the knockback moves away
						// from it.
						if (sprite.orientation == player.orientation) 
						{
							player.rotate(2);
						}
						player.nextMode = 8;
					}
					// Header flag 1024 removes the attacker after it hits.
					if (ResourceLoader.hasBits(data[3], 1024)) 
					{
						world.removeAt(mask, length);
						return;
					}
					return;
				}
			}
		}
	}
	
	/**
	 * Each group sprite touched by the attack box loses damageTable[mode-10], once per attack
	 * mode. A kill drops header health/4+1 pickups (12 gives 4) and starts mode 6.
	 */
	private final void attackCheck(int mask) 
	{
		if (player != null && player.piece.count > 1) 
		{
			if (player.extraBytes[0] != 0) 
			{
				return;
			}
			int length = world.groups[mask].length;
			while (--length >= 0) 
			{
				Sprite sprite = world.groups[mask][length];
				Sprite chaser;
				// checkTrigger() returns the sprite itself, so chaser and sprite are the same
				// object.
				if (player.mode == sprite.extraBytes[1] || (chaser = checkTrigger(sprite)) == null) 
				{
					continue;
				}
				// Dying sprites are skipped.
				if (chaser.mode == 6 || chaser.nextMode == 6) 
				{
					continue;
				}
				spawnBetween(1, chaser, 1, player, 1, player.variant);
				spawnBetween(2, chaser, 1, player, 1, player.variant);
				sprite.extraShorts[0] -= Math.min(damageTable[player.mode - 10], sprite.extraShorts[0]);
				int[] data = templateTable[sprite.effect][0];
				if (player.mode == 15 || player.mode == 14 || player.mode == 18 || player.mode == 13) 
				{
					AudioManager.playSound(1);
				}
				if (sprite.extraShorts[0] <= 0) 
				{
					dropPickups(sprite, data[0] / 4 + 1);
					if (ResourceLoader.hasBits(data[3], 512)) 
					{
						sprite.speedX = 0;
						sprite.speedY = 0;
					}
					sprite.nextMode = 6;
					AudioManager.playSound(1);
				}
				else 
				{
					byte[] bytes;
					int index2;
					byte value;
					// Effects 1, 3 and 5 are stunned 5 frames, frozen 2 frames with the player and
					// sent to mode 10; others shake with a 3-frame freeze and a 5-frame stun. Both
					// paths record the attack mode so the attack can chain.
					if (sprite.effect == 3 || sprite.effect == 1 || sprite.effect == 5) 
					{
						sprite.extraBytes[2] = 5;
						sprite.extraBytes[0] = 2;
						player.extraBytes[0] = 2;
						sprite.extraBytes[1] = player.mode;
						chaser.speedX = 0;
						sprite.nextMode = 10;
						sprite.extraBytes[4] = 100;
						bytes = player.extraBytes;
						index2 = 2;
						value = player.mode;
					}
					else 
					{
						sprite.extraBytes[4] = 100;
						player.extraBytes[2] = player.mode;
						sprite.extraBytes[1] = player.mode;
						sprite.extraBytes[0] = 3;
						player.extraBytes[0] = 3;
						bytes = sprite.extraBytes;
						index2 = 2;
						value = 5;
					}
					bytes[index2] = value;
					// Per-attack reactions for effects 1, 3 and 5: air mode 11 and modes 16 and 17
					// freeze longer, dash 13 pushes the mob at 1088, modes 14 and 18 launch it up
					// at 960 into mode 9, mode 15 sends it down and forward.
					if (sprite.effect == 3 || sprite.effect == 1 || sprite.effect == 5) 
					{
						switch (player.mode) 
						{
							default:
								break;
							case 11:
								if (isPlayerAirborne()) 
								{
									sprite.extraBytes[0] = 8;
								}
								break;
							case 13:
							{
								byte[] bytes1;
								int index3;
								byte value2;
								if (isPlayerAirborne()) 
								{
									sprite.extraBytes[0] = 0;
									bytes1 = player.extraBytes;
									index3 = 0;
									value2 = 5;
								}
								else 
								{
									sprite.extraBytes[0] = 2;
									bytes1 = player.extraBytes;
									index3 = 0;
									value2 = 2;
								}
								bytes1[index3] = value2;
								sprite.extraBytes[2] = 5;
								chaser.speedX = player.orientation == 2 ? 1088 : -1088;
								chaser.speedY = 0;
								break;
							}
							case 14:
							case 18:
								sprite.extraBytes[2] = 4;
								chaser.speedX = 0;
								chaser.speedY = -960;
								sprite.extraBytes[0] = 4;
								player.extraBytes[0] = 7;
								sprite.nextMode = 9;
								break;
							case 15:
								sprite.extraBytes[2] = 5;
								chaser.speedX = player.orientation == 6 ? -384 : 384;
								chaser.speedY = 960;
								sprite.extraBytes[0] = 5;
								player.extraBytes[0] = 8;
								break;
							case 16:
								sprite.extraBytes[0] = 8;
								break;
							case 17:
								sprite.extraBytes[0] = 10;
								break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Resolves contacts with group 5 once every sprite has moved.
	 */
	private final void updateEnemies() 
	{
		hitCheck(5);
		attackCheck(5);
	}
	
	private final void updateBlink(Sprite sprite, int index) 
	{
		if (sprite.modeTimer > 0) 
		{
			sprite.visible = !sprite.visible;
			sprite.modeTimer--;
		}
		else 
		{
			world.removeAt(8, index);
		}
	}
	
	// remembers the last touched checkpoint as respawn position
	private final void updateCheckpoint(Sprite sprite) 
	{
		sprite.modeTimer++;
		if (Sprite.collides(sprite, 0, player, 0, false)) 
		{
			respawnX = sprite.screenX;
			respawnY = sprite.screenY;
		}
	}
	
	/**
	 * Walks groups 9 down to 0, each from its last index, dispatching by effect id; ids without a
	 * case run the generic script in updateMob(). Contacts are resolved afterwards.
	 */
	private final void updateAll() 
	{
		int group;for (group = 9; group >= 0; group--) 
		{
			Sprite[] list;
			int index;
			for (index = (list = world.groups[group]).length - 1; index >= 0; index--) 
			{
				Sprite sprite = list[index];
				// Group 8 sprites are not dispatched by effect. They blink for modeTimer frames and
				// are then removed.
				if (group == 8) 
				{
					updateBlink(sprite, index);
				}
				else switch (sprite.effect) 
				{
					case 0:
						updateActor(sprite);
						break;
					case 4:
						updateChaser(sprite, index);
						break;
					case 10:
						updateBossPhase(sprite);
						break;
					case 11:
						updateHelper(sprite);
						break;
					case 12:
						updateFlyer(sprite);
						break;
					case 13:
						updateHomingShot(sprite, index);
						break;
					case 14:
						updateTrap(sprite, index);
						break;
					case 17:
						updateOrbiter(sprite, index);
						break;
					case 18:
						updatePickup(sprite, index);
						break;
					case 19:
						updateProjectile(sprite);
						break;
					case 20:
						updateTimedRemoval(sprite, index);
						break;
					case 21:
						updatePlatform(sprite);
						break;
					// 22 and 23 only animate; 24 are the effects from spawnActor().
					case 22:
					case 23:
						sprite.loopFrame();
						break;
					case 24:
						if (sprite.sequenceIndex == 4) 
						{
							sprite.setScreenPosition(player.screenX, player.screenY - (player.getHeight() >> 1));
						}
						if (sprite.advanceFrame()) 
						{
							world.removeAt(9, index);
						}
						break;
					case 25:
						checkExit(sprite);
						break;
					case 26:
						sprite.modeTimer++;
						sprite.loopFrame();
						break;
					case 27:
						placeCompanion(sprite);
						break;
					case 28:
						updateBurst(sprite);
						break;
					case 31:
						updateTarget(sprite);
						break;
					case 32:
						updateCheckpoint(sprite);
						break;
					default:
						updateMob(sprite, index);
						break;
				}
			}
		}
		updateEnemies();
	}
	
	/**
	 * Dialog target: 0 waits for touch, 1 plays the greeting, 2 waits for the dialog to end, 3
	 * plays the exit and ends dialog mode.
	 */
	private final void updateTarget(Sprite target) 
	{
		do 
		{
			if (target.nextMode != -1) 
			{
				target.mode = target.nextMode;
				target.nextMode = -1;
				target.modeTimer = 0;
			}
			switch (target.mode) 
			{
				case 0:
					if (Sprite.collides(target, 0, player, 0, false)) 
					{
						// Touching the target queues its dialog branch and takes its spawn entry for
						// good. Targets facing -x vanish at once; the others play their
						// greeting.
						pendingTalkEntry = target.stride;
						interactTarget = target;
						world.removeSpawnAt(target.spawnTileX, target.spawnTileY);
						if (target.orientation == 6) 
						{
							world.removeSprite(target);
						}
						else 
						{
							target.nextMode = 1;
						}
					}
					break;
				case 1:
					// Player and target turn to face each other on the first greeting frame.
					if (target.modeTimer == 0) 
					{
						if (player.screenX > target.screenX) 
						{
							if (player.orientation == 2) 
							{
								player.rotate(2);
							}
							if (target.orientation == 2) 
							{
								target.rotate(2);
							}
						}
						else 
						{
							if (player.orientation == 6) 
							{
								player.rotate(2);
							}
							if (target.orientation == 6) 
							{
								target.rotate(2);
							}
						}
					}
					// When the greeting ends the text starts (state 1) and tick() runs once more
					// right away.
					if (target.advanceFrame()) 
					{
						target.nextMode = 2;
						dialogState = 1;
						tick();
					}
					break;
				case 2:
					if (dialogState == 3) 
					{
						target.nextMode = 3;
						target.setSequence(1);
					}
					break;
				case 3:
					// After the exit animation play resumes and the target is gone.
					if (target.advanceFrame()) 
					{
						nextMode = 0;
						world.removeSprite(target);
						interactTarget = null;
					}
					break;
			}
		} while (target.nextMode != -1);
	}
	
	/**
	 * The exit works only with no effect 10 in group 5; except on map 10 it saves results, shows
	 * the form and goes to scene 10.
	 */
	private final void checkExit(Sprite sprite) 
	{
		if (Sprite.collides(sprite, 0, player, 0, false)) 
		{
			int length = world.groups[5].length;
			while (--length >= 0) 
			{
				if (world.groups[5][length].effect == 10) 
				{
					return;
				}
			}
			if (mapIndex != 10) 
			{
				saveResults();
				new ActivationForm(0, mapIndex, Math.max(100 - lostCount, 0)).show();
				GameCanvas.goToScene(10);
			}
			GameCanvas.setTransitionType(0);
		}
	}
	
	/**
	 * Removes the sprite when its animation ends or it is sent to mode 6.
	 */
	private final void updateTimedRemoval(Sprite sprite, int index) 
	{
		sprite.modeTimer++;
		if (sprite.advanceFrame()) 
		{
			world.removeAt(sprite.group, index);
		}
		if (sprite.nextMode == 6) 
		{
			world.removeSprite(sprite);
		}
	}
	
	/**
	 * Effect 11, linked to its effect 10 owner through parent: hovers, wanders, dashes and fires a
	 * beam inside the camera area.
	 */
	private final void updateHelper(Sprite helper) 
	{
		if (helper.extraBytes[0] > 0) 
		{
			helper.extraBytes[0]--;
			return;
		}
		if (player.mode != helper.extraBytes[1] && helper.extraBytes[1] != 0) 
		{
			helper.extraBytes[1] = 0;
		}
		helper.modeTimer++;
		do 
		{
			if (helper.nextMode != -1) 
			{
				helper.mode = helper.nextMode;
				helper.nextMode = -1;
				helper.modeTimer = 0;
				switch (helper.mode) 
				{
					case 0:
						// Takes the header health and starts beside its owner.
						helper.extraShorts[0] = (short) templateTable[helper.effect][0][0];
						helper.setScreenPosition(helper.parent.screenX + helper.getWidth(), helper.parent.screenY);
						helper.nextMode = 1;
						break;
					case 1:
					{
						// Flies horizontally toward a point one width right of the camera centre.
						helper.extraShorts[1] = (short) (world.camera.x + (world.camera.worldWidth >> 1) + helper.getWidth());
						helper.extraShorts[2] = helper.screenY;
						int dx = helper.extraShorts[1] - helper.screenX;
						int dy;
						helper.speedX = 8 * FixedMath.cos(FixedMath.atan2((dy = helper.extraShorts[2] - helper.screenY) << 6, dx << 6));
						break;
					}
					case 2:
						helper.setSequence(0);
						break;
					case 3:
					{
						// Random point inside the camera area, between one height below its top
						// and two thirds down.
						int minX = world.camera.x + (helper.getWidth() >> 1);
						int maxX = world.camera.x + world.camera.worldWidth - (helper.getWidth() >> 1);
						int minY = world.camera.y + helper.getHeight();
						int maxY = world.camera.y + world.camera.worldHeight * 2 / 3;
						helper.extraShorts[1] = (short) ResourceLoader.randomBetween(minX, maxX);
						helper.extraShorts[2] = (short) ResourceLoader.randomBetween(minY, maxY);
						int dx2 = helper.extraShorts[1] - helper.screenX;
						int dy2;
						int angle = FixedMath.atan2((dy2 = helper.extraShorts[2] - helper.screenY) << 6, dx2 << 6);
						helper.speedX = 2 * FixedMath.cos(angle);
						helper.speedY = 2 * FixedMath.sin(angle);
						break;
					}
					case 4:
					{
						helper.setSequence(1);
						Sprite other;
						int newX;
						// Beam mode drifts toward the camera centre at 256.
						if (helper.screenX > world.camera.x + (world.camera.worldWidth >> 1)) 
						{
							other = helper;
							newX = -256;
						}
						else 
						{
							other = helper;
							newX = 256;
						}
						other.speedX = newX;
						helper.speedY = 0;
						break;
					}
					case 5:
						helper.setSequence(0);
						break;
					case 6:
						// A dying helper sends its owner to mode 6 unless it is dying already.
						if (helper.parent != null && helper.parent.nextMode != 6 && helper.parent.mode != 6) 
						{
							helper.parent.nextMode = 6;
							helper.parent = null;
						}
						break;
					case 7:
						helper.setSequence(0);
						// Dash to the player's x at 640; one time in ten it goes straight back to
						// hover.
						helper.extraShorts[1] = player.screenX;
						helper.extraShorts[2] = helper.screenY;
						helper.speedX = 640 * (helper.extraShorts[1] - helper.screenX > 0 ? 1 : -1);
						helper.speedY = 0;
						if (ResourceLoader.randomBetween(1, 10) == 1) 
						{
							helper.nextMode = 2;
						}
						break;
					case 8:
					{
						helper.setSequence(1);
						// Mode 8 places an invisible template 19 sprite at the map bottom below
						// the helper, in mode 2.
						Sprite spawn = world.templates[19].copy();
						world.addSprite(spawn);
						spawn.visible = false;
						spawn.setScreenPosition(helper.screenX, world.mapHeight);
						spawn.nextMode = 2;
						break;
					}
				}
			}
			Sprite nextHelper;
			int i;
			switch (helper.mode) 
			{
				case 1:
					// Starts moving after 15 frames.
					if (helper.modeTimer > 15) 
					{
						moveTowardsPoint(helper, helper.extraShorts[1], helper.extraShorts[2], 2);
					}
					break;
				case 2:
					// Bobbing: one pixel each even frame, the direction flipping every 6 frames.
					helper.moveBy(0, helper.modeTimer % 2 == 0 ? (helper.modeTimer % 12 >= 6 ? 1 : -1) << 6 : 0);
					// Unless its owner is in mode 4, after 20 frames it wanders (1 in 11) or, on
					// an even chance, dashes (7) and sets the owner to mode 2.
					if (helper.parent == null || helper.parent.mode != 4) 
					{
						if (helper.modeTimer > 20) 
						{
							if (ResourceLoader.randomBetween(0, 10) == 0) 
							{
								helper.nextMode = 3;
								break;
							}
							else if (ResourceLoader.randomBetween(0, 1) == 1) 
							{
								helper.nextMode = 7;
								helper.parent.nextMode = 2;
							}
						}
						if (helper.orientation == 6 ? helper.screenX > player.screenX : helper.screenX < player.screenX) 
						{
							helper.rotate(2);
						}
					}
					break;
				case 3:
					moveTowardsPoint(helper, helper.extraShorts[1], helper.extraShorts[2], 2);
					if (helper.orientation == 6 ? helper.screenX > player.screenX : helper.screenX < player.screenX) 
					{
						helper.rotate(2);
					}
					break;
				case 4:
					// The first 2 of each 20 frames set activeHelper so tick() fires, the first
					// also spawning the flash; the rest drift at 256 in a random direction,
					// bouncing at the map edges. After 82 frames both return to mode 3 and group 6
					// is emptied.
					if (helper.modeTimer % 20 < 2) 
					{
						activeHelper = helper;
						helper.setFrame(helper.sequenceIndex, 1);
						if (helper.modeTimer % 20 == 0) 
						{
							spawnAtActor(3, helper, 2, 0, 1);
						}
					}
					else 
					{
						if (helper.modeTimer % 20 == 2) 
						{
							int roll = ResourceLoader.randomBetween(0, 23040);
							helper.speedX = FixedMath.cos(roll) * 256 >> 6;
							helper.speedY = FixedMath.sin(roll) * 256 >> 6;
						}
						helper.moveByVelocity();
						if (helper.screenX + (helper.getWidth() >> 1) > world.mapWidth && helper.speedX > 0 || helper.screenX - (helper.getWidth() >> 1) < 0 && helper.speedX < 0) 
						{
							helper.speedX = -helper.speedX;
						}
						if (helper.screenY + (helper.getHeight() >> 1) > world.mapHeight && helper.speedY > 0 || helper.screenY - (helper.getHeight() >> 1) < 0 && helper.speedY < 0) 
						{
							helper.speedY = -helper.speedY;
						}
						helper.setFrame(helper.sequenceIndex, 0);
						activeHelper = null;
					}
					if (helper.modeTimer >= 82) 
					{
						activeHelper = null;
						helper.nextMode = 3;
						helper.parent.nextMode = 3;
						while (0 < world.groups[6].length) 
						{
							world.removeAt(6, 0);
						}
					}
					break;
				case 5:
					helper.moveBy(0, helper.modeTimer % 2 == 0 ? (helper.modeTimer % 12 >= 6 ? 1 : -1) << 6 : 0);
					if (helper.orientation == 6 ? helper.screenX > player.screenX : helper.screenX < player.screenX) 
					{
						helper.rotate(2);
					}
					break;
				case 6:
					// Death: an explosion effect each frame for 50 frames, ten more on the last,
					// then removal.
					if (helper.modeTimer < 50) 
					{
						spawnActor(0, ResourceLoader.randomBetween(helper.screenX + helper.piece.offsetX(0), helper.screenX + helper.piece.offsetEnd(0) - 1), ResourceLoader.randomBetween(helper.screenY + helper.piece.offsetY(0), helper.screenY + helper.piece.offsetBottom(0) - 1), helper.variant, -1);
						if (helper.modeTimer == 49) 
						{
							for (i = 0; i < 10; i++) 
							{
								spawnActor(0, ResourceLoader.randomBetween(helper.screenX + helper.boundsLeft, helper.screenX + helper.boundsLeft + helper.getWidth() - 1), ResourceLoader.randomBetween(helper.screenY + helper.boundsTop, helper.screenY + helper.boundsTop + helper.getHeight() - 1), helper.variant, -1);
							}
						}
					}
					else 
					{
						world.removeSprite(helper);
						nextHelper = null;
						activeHelper = nextHelper;
					}
					break;
				case 7:
					if (moveTowardsPoint(helper, helper.extraShorts[1], helper.screenY, 8)) 
					{
					}
					break;
				case 8:
					// Beam is on from frame 2 to 15, then the helper dashes.
					if (helper.modeTimer == 2) 
					{
						helper.setFrame(helper.sequenceIndex, 1);
						spawnAtActor(3, helper, 2, 0, 1);
						activeHelper = helper;
					}
					else if (helper.modeTimer == 15) 
					{
						activeHelper = null;
						helper.nextMode = 7;
						while (0 < world.groups[6].length) 
						{
							world.removeAt(6, 0);
						}
					}
					break;
			}
		} while (helper.nextMode != -1);
	}
	
	/**
	 * Moves by velocity and snaps an axis to the target once it is reached or passed (the distance
	 * changed sign) or the speed points away; 3 px away at 5 px per frame ends on the target.
	 * Returns true on arrival.
	 */
	private static boolean moveTowardsPoint(Sprite sprite, int targetX, int targetY, int newMode) 
	{
		int dxBefore = targetX - sprite.screenX;
		int dyBefore = targetY - sprite.screenY;
		sprite.moveByVelocity();
		int dxAfter = targetX - sprite.screenX;
		int dyAfter = targetY - sprite.screenY;
		if (dxBefore != 0 && dxBefore * dxAfter <= 0 || dxBefore * sprite.speedX < 0) 
		{
			sprite.speedX = 0;
			sprite.setScreenPosition(targetX, sprite.screenY);
			dxAfter = 0;
		}
		if (dyBefore != 0 && dyBefore * dyAfter <= 0 || dyBefore * sprite.speedY < 0) 
		{
			sprite.speedY = 0;
			sprite.setScreenPosition(sprite.screenX, targetY);
			dyAfter = 0;
		}
		// Sets nextMode only when both axes have arrived, so the caller's state loop changes mode
		// in the same frame.
		if (dxAfter == 0 && dyAfter == 0) 
		{
			sprite.nextMode = (byte) newMode;
			return true;
		}
		return false;
	}
	
	/**
	 * On its first frame aims at extraShorts[0..1] at 960 units, going +x when there is no height
	 * difference. It moves only while nextMode is 0, and arrival sets 1, which stops it.
	 */
	private final void updateProjectile(Sprite sprite) 
	{
		if (sprite.modeTimer == 0) 
		{
			int dx = sprite.extraShorts[0] - sprite.screenX;
			int dy;
			if ((dy = sprite.extraShorts[1] - sprite.screenY) == 0) 
			{
				sprite.speedX = 960;
				sprite.speedY = 0;
			}
			else 
			{
				int angle = FixedMath.atan2(dy << 6, dx << 6);
				sprite.speedX = 960 * FixedMath.cos(angle) >> 6;
				sprite.speedY = 960 * FixedMath.sin(angle) >> 6;
			}
		}
		sprite.modeTimer++;
		if (sprite.nextMode == 0) 
		{
			moveTowardsPoint(sprite, sprite.extraShorts[0], sprite.extraShorts[1], 1);
		}
	}
	
	/**
	 * Effect 10: enters from the right of the camera area, hovers, wanders and fires shots, and
	 * calls its helper's beam; the helper is created on entry.
	 */
	private final void updateBossPhase(Sprite mob) 
	{
		if (mob.extraBytes[0] > 0) 
		{
			mob.extraBytes[0]--;
			return;
		}
		if (player.mode != mob.extraBytes[1] && mob.extraBytes[1] != 0) 
		{
			mob.extraBytes[1] = 0;
		}
		mob.modeTimer++;
		do 
		{
			if (mob.nextMode != -1) 
			{
				mob.mode = mob.nextMode;
				mob.nextMode = -1;
				mob.modeTimer = 0;
				switch (mob.mode) 
				{
					case 0:
					{
						mob.extraShorts[0] = (short) templateTable[mob.effect][0][0];
						// Starts half a width beyond the camera area's right edge, a third of the
						// way down.
						mob.setScreenPosition(world.camera.x + world.camera.worldWidth + (mob.getWidth() >> 1), world.camera.y + world.camera.worldHeight / 3);
						mob.nextMode = 1;
						Sprite child = world.templates[11].copy();
						mob.parent = child;
						child.parent = mob;
						child.nextMode = 0;
						world.addSprite(child);
						updateHelper(child);
						break;
					}
					case 1:
					{
						mob.extraShorts[1] = (short) (world.camera.x + (world.camera.worldWidth >> 1));
						mob.extraShorts[2] = mob.screenY;
						int dx = mob.extraShorts[1] - mob.screenX;
						int dy;
						// Horizontal approach to the camera centre.
						mob.speedX = 512 * FixedMath.cos(FixedMath.atan2((dy = mob.extraShorts[2] - mob.screenY) << 6, dx << 6)) >> 6;
						break;
					}
					case 3:
					{
						int minX = world.camera.x + (mob.getWidth() >> 1);
						int maxX = world.camera.x + world.camera.worldWidth - (mob.getWidth() >> 1);
						int minY = world.camera.y + mob.getHeight();
						int maxY = world.camera.y + world.camera.worldHeight * 2 / 3;
						mob.extraShorts[1] = (short) ResourceLoader.randomBetween(minX, maxX);
						mob.extraShorts[2] = (short) ResourceLoader.randomBetween(minY, maxY);
						int dx2 = mob.extraShorts[1] - mob.screenX;
						int dy2;
						int angle = FixedMath.atan2((dy2 = mob.extraShorts[2] - mob.screenY) << 6, dx2 << 6);
						mob.speedX = 2 * FixedMath.cos(angle);
						mob.speedY = 2 * FixedMath.sin(angle);
						break;
					}
					case 4:
						mob.setSequence(1);
						mob.speedX = 0;
						mob.speedY = 0;
						break;
					case 5:
						mob.setSequence(0);
						break;
					case 6:
					{
						mob.setSequence(0);
						setFlags(mob, 0);
						int length;
						Sprite[] list;
						// Death queues mode 6 for the other group 5 sprites except effect 10.
						for (length = (list = world.groups[5]).length; --length >= 0; ) 
						{
							if (list[length].effect == 11 && list[length].mode != 6 && list[length].nextMode != 6) 
							{
								list[length].nextMode = 6;
							}
							else if (list[length].effect != 10) 
							{
								list[length].nextMode = 6;
							}
						}
						break;
					}
				}
			}
			switch (mob.mode) 
			{
				case 1:
					moveTowardsPoint(mob, mob.extraShorts[1], mob.extraShorts[2], 2);
					break;
				case 2:
					// Bobbing on odd frames with a 16-frame cycle.
					mob.moveBy(0, mob.modeTimer % 2 == 1 ? (mob.modeTimer % 16 >= 8 ? 1 : -1) << 6 : 0);
					if (mob.orientation == 6 ? mob.screenX > player.screenX : mob.screenX < player.screenX) 
					{
						mob.rotate(2);
					}
					// After 15 frames: 1 in 16 wander; otherwise, unless the helper is in 7 or 8,
					// 1 in 11 fire (mode 4) with the helper held in mode 5.
					if (mob.modeTimer > 15 && ResourceLoader.randomBetween(0, 15) == 0) 
					{
						mob.nextMode = 3;
					}
					else if (mob.parent.mode != 7 && mob.parent.mode != 8 && mob.modeTimer > 15 && ResourceLoader.randomBetween(0, 10) == 1) 
					{
						mob.nextMode = 4;
						mob.parent.nextMode = 5;
						updateHelper(mob.parent);
					}
					break;
				case 3:
					moveTowardsPoint(mob, mob.extraShorts[1], mob.extraShorts[2], 2);
					if (mob.orientation == 6 ? mob.screenX > player.screenX : mob.screenX < player.screenX) 
					{
						mob.rotate(2);
					}
					break;
				case 4:
				{
					mob.loopFrame();
					// Fires on frames 0 to 2, two shots from piece 2 then one from piece 3, each
					// aimed at a random x in the camera area on the floor row.
					short spawnMinX = world.camera.x;
					int spawnMaxX = world.camera.x + world.camera.worldWidth;
					if (mob.modeTimer % 1 == 0) 
					{
						Sprite effect = world.templates[19].copy();
						world.addSprite(effect);
						Sprite effect2;
						int ex;
						short ey;
						Collision piece;
						int pieceIdx;
						if (mob.modeTimer / 2 == 0) 
						{
							effect2 = effect;
							ex = mob.screenX + mob.piece.offsetX(2);
							ey = mob.screenY;
							piece = mob.piece;
							pieceIdx = 2;
						}
						else 
						{
							effect2 = effect;
							ex = mob.screenX + mob.piece.offsetX(3);
							ey = mob.screenY;
							piece = mob.piece;
							pieceIdx = 3;
						}
						effect2.setScreenPosition(ex, ey + piece.offsetY(pieceIdx));
						effect.extraShorts[0] = (short) ResourceLoader.randomBetween(spawnMinX, spawnMaxX);
						effect.extraShorts[1] = (short) (world.mapHeight - world.tileHeight - (effect.getHeight() >> 1));
					}
					if (mob.modeTimer >= 2) 
					{
						mob.nextMode = 5;
					}
					break;
				}
				case 5:
					mob.moveBy(0, mob.modeTimer % 2 == 1 ? (mob.modeTimer % 16 >= 8 ? 1 : -1) << 6 : 0);
					if (mob.orientation == 6 ? mob.screenX > player.screenX : mob.screenX < player.screenX) 
					{
						mob.rotate(2);
					}
					// At frame 20 the helper starts its beam.
					if (mob.modeTimer == 20) 
					{
						mob.parent.nextMode = 4;
						updateHelper(mob.parent);
					}
					break;
				case 6:
					// Death: explosions for 50 frames, then removal.
					if (mob.modeTimer < 50) 
					{
						spawnActor(0, ResourceLoader.randomBetween(mob.screenX + mob.piece.offsetX(0), mob.screenX + mob.piece.offsetEnd(0) - 1), ResourceLoader.randomBetween(mob.screenY + mob.piece.offsetY(0), mob.screenY + mob.piece.offsetBottom(0) - 1), mob.variant, -1);
						if (mob.modeTimer == 49) 
						{
							int i;for (i = 0; i < 10; i++) 
							{
								spawnActor(0, ResourceLoader.randomBetween(mob.screenX + mob.boundsLeft, mob.screenX + mob.boundsLeft + mob.getWidth() - 1), ResourceLoader.randomBetween(mob.screenY + mob.boundsTop, mob.screenY + mob.boundsTop + mob.getHeight() - 1), mob.variant, -1);
							}
						}
					}
					else 
					{
						world.removeSprite(mob);
						mob.parent = null;
					}
					break;
			}
		} while (mob.nextMode != -1);
	}
	
	/**
	 * Effect 12: enters from above, hovers, moves to a side and attacks; its death starts the
	 * ending.
	 */
	private final void updateFlyer(Sprite sprite) 
	{
		if (sprite.extraBytes[0] > 0) 
		{
			sprite.extraBytes[0]--;
			return;
		}
		if (player.mode != sprite.extraBytes[1] && sprite.extraBytes[1] != 0) 
		{
			sprite.extraBytes[1] = 0;
		}
		sprite.modeTimer++;
		// Flag 1 steps toward extraShorts[1..2] and snaps on arrival; arriving in mode 1 starts
		// the hover.
		if (hasFlag(sprite, 1)) 
		{
			int dx = sprite.extraShorts[1] - sprite.screenX;
			int dy = sprite.extraShorts[2] - sprite.screenY;
			sprite.moveByVelocity();
			int dx2 = sprite.extraShorts[1] - sprite.screenX;
			int dy2 = sprite.extraShorts[2] - sprite.screenY;
			if (dx != 0 && dx * dx2 <= 0) 
			{
				sprite.speedX = 0;
				sprite.setScreenPosition(sprite.extraShorts[1], sprite.screenY);
				dx2 = 0;
			}
			if (dy != 0 && dy * dy2 <= 0) 
			{
				sprite.speedY = 0;
				sprite.setScreenPosition(sprite.screenX, sprite.extraShorts[2]);
				dy2 = 0;
			}
			if (dx2 == 0 && dy2 == 0 && sprite.mode == 1) 
			{
				sprite.nextMode = 2;
			}
		}
		do 
		{
			if (sprite.nextMode != -1) 
			{
				sprite.mode = sprite.nextMode;
				sprite.nextMode = -1;
				sprite.modeTimer = 0;
				switch (sprite.mode) 
				{
					case 0:
						sprite.extraShorts[0] = (short) templateTable[sprite.effect][0][0];
						// Starts a tile above the camera, then descends to half a camera height
						// above the map bottom.
						sprite.setScreenPosition(world.camera.worldWidth >> 1, world.camera.y - world.tileHeight);
						sprite.nextMode = 1;
						break;
					case 1:
					{
						sprite.extraShorts[1] = sprite.screenX;
						sprite.extraShorts[2] = (short) (world.mapHeight - (world.camera.worldHeight >> 1));
						setFlags(sprite, 3);
						int dx = sprite.extraShorts[1] - sprite.screenX;
						int dy = sprite.extraShorts[2] - sprite.screenY;
						// Zero distance leaves it still instead of aiming at its own position.
						if (dx == 0 && dy == 0) 
						{
							sprite.speedX = 0;
							sprite.speedY = 0;
							break;
						}
						int angle = FixedMath.atan2(dy << 6, dx << 6);
						sprite.speedX = 256 * FixedMath.cos(angle) >> 6;
						sprite.speedY = 256 * FixedMath.sin(angle) >> 6;
						break;
					}
					case 2:
						sprite.setSequence(0);
						setFlags(sprite, 2);
						break;
					case 3:
					{
						sprite.setSequence(0);
						// Returns to the map centre, 12 tiles above the bottom.
						sprite.extraShorts[1] = (short) (world.mapWidth >> 1);
						sprite.extraShorts[2] = (short) (world.mapHeight - world.tileHeight * 12);
						int dx2 = sprite.extraShorts[1] - sprite.screenX;
						int dy2 = sprite.extraShorts[2] - sprite.screenY;
						if (dx2 == 0 && dy2 == 0) 
						{
							sprite.speedX = 0;
							sprite.speedY = 0;
							setFlags(sprite, 2);
							break;
						}
						int angle2 = FixedMath.atan2(dy2 << 6, dx2 << 6);
						sprite.speedX = 256 * FixedMath.cos(angle2) >> 6;
						sprite.speedY = 256 * FixedMath.sin(angle2) >> 6;
						setFlags(sprite, 3);
						break;
					}
					case 4:
					{
						setFlags(sprite, 2);
						// Picks attack 0, 1 or 2; 0 becomes 1 while more than two group 5 sprites
						// exist. Attack 0 sweeps +x after a previous 0, -x otherwise.
						byte oldRoll = sprite.stride;
						sprite.stride = (byte) ResourceLoader.randomBetween(0, 2);
						if (sprite.stride == 0 && world.groups[5].length > 2) 
						{
							sprite.stride = 1;
						}
						switch (sprite.stride) 
						{
							case 0:
								sprite.speedX = oldRoll == 0 ? 640 : -640;
								if (oldRoll == 0) 
								{
									sprite.extraShorts[1] = (short) (world.mapWidth - world.tileWidth * 4);
									sprite.extraShorts[2] = (short) world.mapHeight;
								}
								else 
								{
									sprite.extraShorts[1] = (short) (world.tileWidth * 4);
									sprite.extraShorts[2] = (short) world.mapHeight;
								}
								break;
							case 1:
							case 2:
								sprite.speedX = 0;
								sprite.speedY = 0;
								break;
						}
						break;
					}
					case 5:
					{
						setFlags(sprite, 3);
						// Flies to a point four tiles in from a random side, on the map bottom.
						sprite.stride = (byte) ResourceLoader.randomBetween(0, 1);
						short[] entry;
						int index1;
						int value1;
						switch (sprite.stride) 
						{
							case 0:
								entry = sprite.extraShorts;
								index1 = 1;
								value1 = world.tileWidth * 4;
								entry[index1] = (short) value1;
								sprite.extraShorts[2] = (short) world.mapHeight;
								break;
							case 1:
								entry = sprite.extraShorts;
								index1 = 1;
								value1 = world.mapWidth - world.tileWidth * 4;
								entry[index1] = (short) value1;
								sprite.extraShorts[2] = (short) world.mapHeight;
								break;
						}
						int dx3 = sprite.extraShorts[1] - sprite.screenX;
						int dy3 = sprite.extraShorts[2] - sprite.screenY;
						if (dx3 == 0 && dy3 == 0) 
						{
							sprite.speedX = 0;
							sprite.speedY = 0;
							break;
						}
						int angle3 = FixedMath.atan2(dy3 << 6, dx3 << 6);
						sprite.speedX = 512 * FixedMath.cos(angle3) >> 6;
						sprite.speedY = 512 * FixedMath.sin(angle3) >> 6;
						break;
					}
					case 6:
					{
						sprite.setSequence(4);
						setFlags(sprite, 0);
						int length = world.groups[5].length;
						while (--length >= 0) 
						{
							if (world.groups[5][length].effect != 12) 
							{
								world.groups[5][length].nextMode = 6;
							}
						}
						break;
					}
					// Talk mode queues the dialog of its stride.
					case 10:
						setFlags(sprite, 0);
						pendingTalkEntry = sprite.stride;
						break;
				}
			}
			// Flag 2 keeps it facing the player.
			if (hasFlag(sprite, 2) && (sprite.orientation == 2 ? sprite.screenX > player.screenX : sprite.screenX < player.screenX)) 
			{
				sprite.rotate(2);
			}
			int dx = sprite.extraShorts[1] - sprite.screenX;
			int dy = sprite.extraShorts[2] - sprite.screenY;
			switch (sprite.mode) 
			{
				case 1:
					// Input stays blocked during the entrance.
					canInteract = false;
					break;
				case 2:
					// Hovers 50 frames, then goes to a side.
					sprite.moveBy(0, sprite.modeTimer % 2 == 0 ? (sprite.modeTimer % 12 >= 6 ? 1 : -1) << 6 : 0);
					if (sprite.modeTimer > 50) 
					{
						sprite.nextMode = 5;
					}
					break;
				case 3:
					if (dx == 0 && dy == 0) 
					{
						sprite.speedX = 0;
						sprite.speedY = 0;
						if (sprite.modeTimer > 40) 
						{
							sprite.nextMode = 2;
						}
					}
					break;
				case 4:
					switch (sprite.stride) 
					{
						case 0:
							if (sprite.speedX > 0 && sprite.orientation == 6 || sprite.speedX < 0 && sprite.orientation == 2) 
							{
								sprite.rotate(2);
							}
							// Sweep: after 20 frames sequence 1, and at frame 30 a template 3
							// enemy is dropped on the floor with a random spawn choice.
							if (sprite.modeTimer > 20) 
							{
								sprite.setSequence(1);
								setFlags(sprite, 1);
								if (sprite.modeTimer == 30) 
								{
									Sprite bolt;
									(bolt = world.templates[3].copy()).setScreenPosition(sprite.screenX, world.mapHeight - world.tileHeight);
									world.addSprite(bolt);
									bolt.extraBytes[5] = (byte) ResourceLoader.randomBetween(0, 1);
								}
							}
							if (dx == 0 && dy == 0) 
							{
								sprite.speedX = 0;
								sprite.speedY = 0;
								break;
							}
							// Inside the do-while, continue jumps to the loop test. The attack
							// therefore keeps running until arrival or modeTimer 100 reaches the break
							// that sends it to mode 3.
							continue;
						case 1:
							if (sprite.screenX < world.mapWidth >> 1 && sprite.orientation == 6 || sprite.screenX > world.mapWidth >> 1 && sprite.orientation == 2) 
							{
								sprite.rotate(2);
							}
							if (sprite.modeTimer == 0) 
							{
								sprite.setSequence(2);
							}
							// From frame 20 a row of floor puffs grows a tile further every 3
							// frames in the facing, which is turned toward the map centre.
							if (sprite.modeTimer >= 20 && sprite.advanceFrame() && sprite.modeTimer % 3 == 0) 
							{
								int spawnIndex = (sprite.modeTimer - 20) / 3;
								int spawnX = sprite.orientation == 2 ? sprite.screenX + (sprite.getWidth() >> 1) + spawnIndex * world.tileWidth : sprite.screenX - (sprite.getWidth() >> 1) - spawnIndex * world.tileWidth;
								Sprite puff;
								(puff = world.templates[20].copy()).setSequence(1);
								world.addSprite(puff);
								puff.setScreenPosition(spawnX, world.mapHeight - world.tileHeight);
							}
							if (sprite.modeTimer == 100) 
							{
								break;
							}
							continue;
						case 2:
							if (sprite.screenX < world.mapWidth >> 1 && sprite.orientation == 6 || sprite.screenX > world.mapWidth >> 1 && sprite.orientation == 2) 
							{
								sprite.rotate(2);
							}
							if (sprite.modeTimer == 0) 
							{
								sprite.setSequence(3);
							}
							// Puffs appear under the player's x while the animation runs.
							if (!sprite.advanceFrame() && (sprite.frameIndex == 0 || sprite.modeTimer % 13 == 0)) 
							{
								Sprite puff;
								(puff = world.templates[20].copy()).setSequence(0);
								world.addSprite(puff);
								puff.setScreenPosition(player.screenX, world.mapHeight - world.tileHeight);
							}
							if (sprite.modeTimer == 100) 
							{
								break;
							}
							continue;
						default:
							continue;
					}
					// A finished attack returns to mode 3.
					sprite.nextMode = 3;
					break;
				case 5:
					if (dx == 0 && dy == 0) 
					{
						sprite.speedX = 0;
						sprite.speedY = 0;
					}
					// Waits 40 frames at the side, then attacks.
					if (sprite.modeTimer > 40) 
					{
						sprite.nextMode = 4;
					}
					break;
				case 6:
					if (sprite.modeTimer < 50) 
					{
						spawnActor(0, ResourceLoader.randomBetween(sprite.screenX + sprite.piece.offsetX(0), sprite.screenX + sprite.piece.offsetEnd(0) - 1), ResourceLoader.randomBetween(sprite.screenY + sprite.piece.offsetY(0), sprite.screenY + sprite.piece.offsetBottom(0) - 1), sprite.variant, -1);
						if (sprite.modeTimer == 49) 
						{
							int i;for (i = 0; i < 10; i++) 
							{
								spawnActor(0, ResourceLoader.randomBetween(sprite.screenX + sprite.boundsLeft, sprite.screenX + sprite.boundsLeft + sprite.getWidth() - 1), ResourceLoader.randomBetween(sprite.screenY + sprite.boundsTop, sprite.screenY + sprite.boundsTop + sprite.getHeight() - 1), sprite.variant, -1);
							}
						}
					}
					else 
					{
						// After dying it starts the ending action 6.
						world.removeSprite(sprite);
						pendingAction = 6;
						GameCanvas.setTransitionType(0);
						GameCanvas.clearInput();
					}
					break;
				case 10:
					// Talk mode goes to hover once the scene has left dialog mode.
					if (sprite.modeTimer > 0 && mode != 1) 
					{
						sprite.nextMode = 2;
					}
					break;
			}
		} while (sprite.nextMode != -1);
	}
	
	// moves a rider together with a moving platform
	private final void carrySprite(Sprite platform, Sprite rider) 
	{
		short startX = platform.screenX;
		short startY = platform.screenY;
		int nextX = FixedMath.toInt(platform.preciseX + platform.speedX);
		int nextY = FixedMath.toInt(platform.preciseY + platform.speedY);
		int platformTop = platform.screenY + platform.piece.offsetY(0);
		int riderBottom = rider.screenY + rider.piece.offsetBottom(0) - 1;
		// A rider standing on top (bottom one pixel above piece 0, touching piece 1) moves by the
		// platform's step through physics. Otherwise a rising platform pushes a rider it meets
		// from below up to its top.
		if (Sprite.collides(rider, 0, platform, 1, true) && riderBottom == platformTop - 1) 
		{
			platform.moveByVelocity();
			world.moveSprite(rider, emptyHits, false, nextX - startX << 6, nextY - startY << 6);
		}
		else 
		{
			if (nextY >= startY) 
			{
				return;
			}
			platform.moveByVelocity();
			if (platformTop > riderBottom && Sprite.collides(platform, 0, rider, 0, true)) 
			{
				world.moveSprite(rider, emptyHits, false, 0, riderBottom - platformTop << 6);
			}
		}
		// Undoes the trial step; updatePlatform() makes the real move.
		platform.moveBy(-platform.speedX, -platform.speedY);
	}
	
	/**
	 * While enabled it carries the player and group 5, then runs its wait and travel modes.
	 */
	private final void updatePlatform(Sprite platform) 
	{
		platform.modeTimer++;
		if (platform.enabled) 
		{
			carrySprite(platform, player);
			// With flag 8192, a player resting on a descending platform is moved down with it and
			// takes its speed.
			if (platform.speedY > 0 && hasFlag(player, 8192) && Sprite.collides(player, 0, platform, 1, true) && player.screenY + player.piece.offsetBottom(0) - 1 == platform.screenY + platform.piece.offsetY(0)) 
			{
				world.moveSprite(player, emptyHits, false, 0, platform.speedY);
				player.speedY = platform.speedY;
			}
			int length = world.groups[5].length;
			while (--length >= 0) 
			{
				carrySprite(platform, world.groups[5][length]);
			}
		}
		platform.moveByVelocity();
		do 
		{
			if (platform.nextMode != -1) 
			{
				platform.mode = platform.nextMode;
				platform.nextMode = -1;
				platform.modeTimer = 0;
				switch (platform.mode) 
				{
					case 0:
					{
						platform.extraShorts[0] = platform.screenX;
						platform.extraShorts[1] = platform.screenY;
						int[] angles;
						int index1;
						int value1;
						// Direction from the stride field under mask 192: 0 right, 1 up (-90°), 2
						// up-right (-45°), 3 down-right (45°).
						switch (ResourceLoader.extractBits(platform.stride, 192, 6)) 
						{
							case 0:
								angles = platform.extraInts;
								index1 = 0;
								value1 = 0;
								angles[index1] = value1;
								break;
							case 1:
								angles = platform.extraInts;
								index1 = 0;
								value1 = -5760;
								angles[index1] = value1;
								break;
							case 2:
								angles = platform.extraInts;
								index1 = 0;
								value1 = -2880;
								angles[index1] = value1;
								break;
							case 3:
								angles = platform.extraInts;
								index1 = 0;
								value1 = 2880;
								angles[index1] = value1;
								break;
						}
						platform.nextMode = 1;
						// On map 0 the platform shows its next frame.
						if (mapIndex == 0) 
						{
							platform.advanceFrame();
						}
						break;
					}
					case 1:
					case 3:
						platform.speedX = 0;
						platform.speedY = 0;
						break;
					case 2:
					case 4:
						// Travels at 128 along the angle; adding 11520 (180°) reverses it for the
						// next leg.
						platform.speedX = FixedMath.scale(128, FixedMath.cos(platform.extraInts[0]));
						platform.speedY = FixedMath.scale(128, FixedMath.sin(platform.extraInts[0]));
						platform.extraInts[0] += 11520;
						break;
				}
			}
			switch (platform.mode) 
			{
				case 1:
					if (platform.modeTimer > 30) 
					{
						platform.nextMode = 2;
					}
					break;
				case 2:
				{
					// Span is the low six bits of stride in tiles; horizontal types stop at
					// home+span, the upward one at home-span, the last step shortened to land on
					// the end. Span 5 with 16 px tiles is 80 px.
					int span = (platform.stride & 0x3f) * world.tileWidth;
					switch (ResourceLoader.extractBits(platform.stride, 192, 6)) 
					{
						case 0:
						case 2:
						case 3:
							if (platform.screenX == platform.extraShorts[0] + span) 
							{
								platform.nextMode = 3;
								break;
							}
							if ((platform.extraShorts[0] + span << 6) - platform.preciseX < platform.speedX) 
							{
								platform.speedX = (platform.extraShorts[0] + span << 6) - platform.preciseX;
							}
							break;
						case 1:
							if (platform.screenY == platform.extraShorts[1] - span) 
							{
								platform.nextMode = 3;
								break;
							}
							if ((platform.extraShorts[1] - span << 6) - platform.preciseY > platform.speedY) 
							{
								platform.speedY = (platform.extraShorts[1] - span << 6) - platform.preciseY;
							}
							break;
					}
					break;
				}
				case 3:
					// Waits 30 frames, returns home (mode 4) and waits again (mode 1).
					if (platform.modeTimer > 30) 
					{
						platform.nextMode = 4;
					}
					break;
				case 4:
					switch (ResourceLoader.extractBits(platform.stride, 192, 6)) 
					{
						case 0:
						case 2:
						case 3:
							if (platform.screenX == platform.extraShorts[0]) 
							{
								platform.nextMode = 1;
								break;
							}
							if ((platform.extraShorts[0] << 6) - platform.preciseX > platform.speedX) 
							{
								platform.speedX = (platform.extraShorts[0] << 6) - platform.preciseX;
							}
							break;
						case 1:
							if (platform.screenY == platform.extraShorts[1]) 
							{
								platform.nextMode = 1;
								break;
							}
							if ((platform.extraShorts[1] << 6) - platform.preciseY < platform.speedY) 
							{
								platform.speedY = (platform.extraShorts[1] << 6) - platform.preciseY;
							}
							break;
					}
					break;
			}
		} while (platform.nextMode != -1);
	}
	
	// a shot circling its owner until it gets thrown
	private final void updateOrbiter(Sprite orbiter, int index) 
	{
		orbiter.modeTimer++;
		// An owner with no health left releases the orbiter, which then falls under gravity and is
		// removed once disabled.
		if (orbiter.parent != null && orbiter.parent.extraShorts[0] <= 0) 
		{
			orbiter.parent = null;
		}
		if (orbiter.parent == null) 
		{
			orbiter.speedY += 112;
			int hit;
			if ((hit = world.stepPhysics(orbiter, emptyHits, true, false, false)) == 1) 
			{
				orbiter.setSequence(1);
			}
			if (!orbiter.enabled) 
			{
				world.removeAt(orbiter.group, index);
			}
			return;
		}
		Sprite owner;
		// Orbit point lies on an ellipse of 40 by 10 px around the owner's piece 2.
		int orbitX = (owner = orbiter.parent).piece.offsetX(2) + owner.screenX + (40 * FixedMath.cos(orbiter.extraShorts[1]) >> 6);
		int orbitY = owner.piece.offsetY(2) + owner.screenY + (10 * FixedMath.sin(orbiter.extraShorts[1]) >> 6);
		do 
		{
			if (orbiter.nextMode != -1) 
			{
				orbiter.mode = orbiter.nextMode;
				orbiter.nextMode = -1;
				orbiter.modeTimer = 0;
				switch (orbiter.mode) 
				{
					case 0:
						orbiter.setScreenPosition(orbitX, orbitY);
						orbiter.nextMode = 1;
						// falls through
					case 3:
						orbiter.setSequence(0);
						break;
					case 1:
						orbiter.setSequence(0);
						break;
					case 2:
						orbiter.speedX = owner.orientation == 2 ? 640 : -640;
						orbiter.speedY = -640;
						break;
				}
			}
			orbiter.loopFrame();
			switch (orbiter.mode) 
			{
				case 1:
					// Circles 1920 units (30°) per frame, direction set by the owner's facing,
					// wrapping by a full turn of 23040.
					if (owner.orientation == 2) 
					{
						if (orbiter.extraShorts[1] > 23040) 
						{
							orbiter.extraShorts[1] -= 23040;
						}
						orbiter.extraShorts[1] = (short) (orbiter.extraShorts[1] + 1920);
					}
					else 
					{
						if (orbiter.extraShorts[1] < -23040) 
						{
							orbiter.extraShorts[1] += 23040;
						}
						orbiter.extraShorts[1] = (short) (orbiter.extraShorts[1] - 1920);
					}
					orbiter.setScreenPosition((40 * FixedMath.cos(orbiter.extraShorts[1]) >> 6) + owner.piece.offsetX(2) + owner.screenX, (10 * FixedMath.sin(orbiter.extraShorts[1]) >> 6) + owner.piece.offsetY(2) + owner.screenY);
					break;
				case 2:
				{
					orbiter.speedY += 112;
					int hit = world.stepPhysics(orbiter, emptyHits, true, false, false);
					// Thrown: flies under gravity; its timer pauses during the player's hit-stop,
					// and after 57 frames it returns.
					if (player.extraBytes[0] > 0) 
					{
						orbiter.modeTimer--;
					}
					if (orbiter.modeTimer > 57) 
					{
						orbiter.nextMode = 3;
						orbiter.extraShorts[1] = (short) (owner.orientation == 6 ? -17280 : 5760);
					}
					if (hit == 1) 
					{
						orbiter.setSequence(1);
					}
					break;
				}
				case 3:
				{
					// Returns at 15 units of cos and sin; reaching the orbit point on either axis
					// ends the return.
					int dx = orbitX - orbiter.screenX;
					int dy;
					int angle = FixedMath.atan2((dy = orbitY - orbiter.screenY) << 6, dx << 6);
					orbiter.speedX = 15 * FixedMath.cos(angle);
					orbiter.speedY = 15 * FixedMath.sin(angle);
					orbiter.moveByVelocity();
					int dx2 = orbitX - orbiter.screenX;
					int dy2 = orbitY - orbiter.screenY;
					if (dx != 0 && dx * dx2 <= 0) 
					{
						orbiter.speedX = 0;
						orbiter.setScreenPosition(orbitX, orbiter.screenY);
						dx2 = 0;
					}
					if (dy != 0 && dy * dy2 <= 0) 
					{
						orbiter.speedY = 0;
						orbiter.setScreenPosition(orbiter.screenX, orbitY);
						dy2 = 0;
					}
					if (dx2 != 0 && dy2 != 0) 
					{
						break;
					}
					orbiter.nextMode = 1;
					owner.setSequence(0);
					break;
				}
			}
		} while (orbiter.nextMode != -1);
	}
	
	/**
	 * Rises one pixel per frame for 19 frames, holds until frame 26, then flies straight at the
	 * player's middle, aimed once.
	 */
	private final void updateHomingShot(Sprite shot, int index) 
	{
		shot.modeTimer++;
		do 
		{
			if (shot.nextMode != -1) 
			{
				shot.mode = shot.nextMode;
				shot.nextMode = -1;
				shot.modeTimer = 0;
				switch (shot.mode) 
				{
					case 0:
						// -64 units is one pixel per frame.
						shot.speedY = -64;
						break;
					case 1:
					{
						int dx = player.screenX - shot.screenX;
						int dy;
						int angle = FixedMath.atan2((dy = player.screenY - (player.getHeight() >> 1) - shot.screenY) << 6, dx << 6);
						shot.speedX = 6 * FixedMath.cos(angle);
						shot.speedY = 6 * FixedMath.sin(angle);
						setFlags(shot, 3);
						break;
					}
				}
			}
			shot.loopFrame();
			switch (shot.mode) 
			{
				case 0:
					shot.moveByVelocity();
					if (shot.modeTimer == 19) 
					{
						shot.speedY = 0;
						break;
					}
					if (shot.modeTimer == 26) 
					{
						shot.nextMode = 1;
					}
					break;
				case 1:
					shot.moveByVelocity();
					break;
				case 2:
					if (shot.modeTimer > 15) 
					{
						world.removeAt(5, index);
					}
					break;
			}
		} while (shot.nextMode != -1);
	}
	
	// a snare that holds the player in place for a while
	private final void updateTrap(Sprite trap, int index) 
	{
		trap.modeTimer++;
		do 
		{
			if (trap.nextMode != -1) 
			{
				trap.mode = trap.nextMode;
				trap.nextMode = -1;
				trap.modeTimer = 0;
				switch (trap.mode) 
				{
					case 0:
					{
						// Flies toward where the player was when the trap was thrown.
						int dx = player.screenX - trap.screenX;
						int dy;
						int angle = FixedMath.atan2((dy = player.screenY - trap.screenY) << 6, dx << 6);
						trap.speedX = 3 * FixedMath.cos(angle);
						trap.speedY = 3 * FixedMath.sin(angle);
						setFlags(trap, 3);
						break;
					}
					case 1:
						// A trap already holding the player is replaced.
						if (player.parent != null) 
						{
							world.removeSprite(player.parent);
						}
						player.parent = trap;
						trap.setSequence(1);
						// Blocks the player's physics until the trap lets go (mode 6, or a burst).
						// Mode 1 keeps the player still meanwhile.
						player.extraBytes[3] = 1;
						trap.setScreenPosition(player.screenX, player.screenY - (player.getHeight() >> 1));
						break;
				}
			}
			switch (trap.mode) 
			{
				case 0:
					trap.moveByVelocity();
					// A disabled trap that passed the player or fell below the map is removed.
					if (!trap.enabled && (trap.speedX * (player.screenX - trap.screenX) <= 0 || trap.screenY > world.mapHeight)) 
					{
						world.removeAt(5, index);
					}
					break;
				case 1:
					player.speedY = 0;
					player.speedX = 0;
					// Holds 50 frames, then blinks (hidden 3 of every 5 frames) for 15 and lets
					// go.
					if (trap.modeTimer > 50) 
					{
						trap.nextMode = 6;
					}
					break;
				case 6:
				{
					player.speedY = 0;
					Sprite blinking;
					boolean shown;
					if (trap.modeTimer % 5 < 3) 
					{
						blinking = trap;
						shown = false;
					}
					else 
					{
						blinking = trap;
						shown = true;
					}
					blinking.visible = shown;
					if (trap.modeTimer > 15) 
					{
						world.removeAt(5, index);
						player.extraBytes[3] = 0;
					}
					break;
				}
			}
		} while (trap.nextMode != -1);
	}
	
	/**
	 * Effect 4: waits at its spawn, sinks toward a nearby player and throws traps.
	 */
	private final void updateChaser(Sprite chaser, int index) 
	{
		if (chaser.extraBytes[0] > 0) 
		{
			chaser.extraBytes[0]--;
			return;
		}
		if (!chaser.enabled) 
		{
			if (chaser.offscreenTimer-- <= -100) 
			{
				if (chaser.parent != null) 
				{
					world.removeSprite(chaser.parent);
					chaser.parent = null;
				}
				world.removeAt(chaser.group, index);
				return;
			}
		}
		else 
		{
			chaser.offscreenTimer = 0;
		}
		chaser.modeTimer++;
		// drop is how far below its home the chaser is.
		int drop = chaser.screenY - chaser.extraShorts[2];
		if (player.mode != chaser.extraBytes[1] && chaser.extraBytes[1] != 0) 
		{
			chaser.extraBytes[1] = 0;
		}
		do 
		{
			if (chaser.nextMode != -1) 
			{
				chaser.mode = chaser.nextMode;
				chaser.nextMode = -1;
				chaser.modeTimer = 0;
				switch (chaser.mode) 
				{
					case 0:
						// Home is the top-left corner of its spawn tile.
						chaser.extraShorts[0] = (short) templateTable[chaser.effect][0][0];
						chaser.extraShorts[1] = (short) (chaser.spawnTileX * world.tileWidth);
						chaser.extraShorts[2] = (short) (chaser.spawnTileY * world.tileHeight);
						chaser.setScreenPosition(chaser.extraShorts[1], chaser.extraShorts[2]);
						chaser.nextMode = 1;
						drop = chaser.screenY - chaser.extraShorts[2];
						break;
					case 1:
						chaser.setSequence(0);
						break;
					case 2:
						chaser.setSequence(0);
						// Mode 2 entry: at or above the home height, sink, or go back to waiting if
						// the player is already trapped; below it, climb back up.

						if (drop <= 0) 
						{
							chaser.speedY = 128;
							if (player.extraBytes[3] == 1) 
							{
								chaser.nextMode = 1;
								return;
							}
						}
						else 
						{
							chaser.speedY = -128;
						}
						chaser.moveByVelocity();
						drop = chaser.screenY - chaser.extraShorts[2];
						break;
					case 3:
						chaser.setSequence(1);
						break;
					case 6:
						chaser.setSequence(2);
						break;
					case 8:
						world.removeSprite(chaser);
						break;
				}
			}
			switch (chaser.mode) 
			{
				case 1:
					// Reacts after 30 frames to a player within 8 tiles horizontally.
					if (chaser.modeTimer < 30 || Math.abs(chaser.screenX - player.screenX) / world.tileWidth >= 8) 
					{
						break;
					}
					chaser.nextMode = 2;
					break;
				case 2:
					chaser.loopFrame();
					// Moves while between home and 8 tiles below it; a near player while below
					// home leads to a throw, otherwise mode 2 is re-entered, which picks the
					// direction again.
					if (drop < 8 * world.tileHeight && drop > 0) 
					{
						chaser.moveByVelocity();
						break;
					}
					if (Math.abs(chaser.screenX - player.screenX) < 8 * world.tileWidth && drop > 0) 
					{
						chaser.nextMode = 3;
						break;
					}
					chaser.nextMode = 2;
					break;
				case 3:
				{
					chaser.advanceFrame();
					// On the last frame throws a template 14 trap from piece 4 and gives it one
					// update at once.
					if (chaser.frameIndex == chaser.sequences[chaser.sequenceIndex].length - 1) 
					{
						Sprite trap;
						if ((trap = world.templates[14].copy()).orientation != chaser.orientation) 
						{
							trap.rotate(2);
						}
						trap.setScreenPosition(chaser.screenX + chaser.piece.offsetX(4), chaser.screenY + chaser.piece.offsetY(4));
						world.addSprite(trap);
						updateTrap(trap, world.groups[5].length - 1);
						chaser.nextMode = 1;
					}
					break;
				}
				case 6:
					// Dying: an explosion each frame, removal after 8 frames.
					spawnActor(0, ResourceLoader.randomBetween(chaser.screenX + chaser.piece.offsetX(0), chaser.screenX + chaser.piece.offsetEnd(0) - 1), ResourceLoader.randomBetween(chaser.screenY + chaser.piece.offsetY(0), chaser.screenY + chaser.piece.offsetBottom(0) - 1), chaser.variant, -1);
					if (chaser.modeTimer > 8) 
					{
						world.removeAt(5, index);
					}
					break;
				case 8:
					if (chaser.modeTimer >= 10) 
					{
						world.removeSprite(chaser);
					}
					break;
			}
		} while (chaser.nextMode != -1);
	}
	
	// the player's special attack spark that damages enemies on contact
	private final void updateBurst(Sprite burst) 
	{
		if (burst.extraBytes[0] > 0) 
		{
			burst.extraBytes[0]--;
			return;
		}
		burst.modeTimer++;
		// On its first frame heads diagonally down in the player's facing at 960 on each axis.
		if (burst.modeTimer == 1) 
		{
			Sprite moving;
			int speed;
			if (player.orientation == 2) 
			{
				moving = burst;
				speed = 960;
			}
			else 
			{
				burst.rotate(2);
				moving = burst;
				speed = -960;
			}
			moving.speedX = speed;
			burst.speedY = 960;
			burst.extraBytes[1] = (byte) ResourceLoader.randomBetween(-128, 127);
		}
		burst.moveByVelocity();
		// Each enemy hit loses 1 health; a kill drops header health/3 pickups. Effects 13 to 16
		// are removed outright, a held trap freeing the player; an orbiter detaches from its
		// owner; others start mode 6. Survivors shake, with a 3-frame freeze on both.
		byte[] hits = world.findHits(burst, 1, world.groups[5], 0, -1, false, false);
		for (int i = 0; i < hits.length; i++) 
		{
			Sprite target;
			if ((target = world.groups[5][hits[i]]).mode != 6 && target.nextMode != 6) 
			{
				spawnBetween(1, target, 1, burst, 1, target.variant);
				spawnBetween(2, target, 1, burst, 1, target.variant);
				target.extraShorts[0] -= Math.min(1, target.extraShorts[0]);
				int[] data = templateTable[target.effect][0];
				if (target.extraShorts[0] <= 0) 
				{
					dropPickups(target, data[0] / 3);
					if (ResourceLoader.hasBits(data[3], 512)) 
					{
						target.speedX = 0;
						target.speedY = 0;
					}
					if (target.effect != 13 && target.effect != 16 && target.effect != 15 && target.effect != 14) 
					{
						if (target.effect == 17) 
						{
							if (target.parent != null) 
							{
								target.parent.parent = null;
							}
							world.removeSprite(target);
						}
						else 
						{
							target.nextMode = 6;
						}
					}
					else 
					{
						if (target.effect == 14 && target == player.parent) 
						{
							player.extraBytes[3] = 0;
						}
						world.removeSprite(target);
					}
				}
				else 
				{
					target.extraBytes[4] = 100;
					target.extraBytes[0] = 3;
					burst.extraBytes[0] = 3;
				}
			}
		}
		if (!burst.enabled) 
		{
			world.removeSprite(burst);
		}
	}
	
	/**
	 * count copies of template 18 at the sprite's middle height.
	 */
	private final void dropPickups(Sprite sprite, int count) 
	{
		for (int i = count; i > 0; i--) 
		{
			Sprite pickup;
			(pickup = world.templates[18].copy()).setScreenPosition(sprite.screenX, sprite.screenY - (sprite.getHeight() >> 1));
			world.addSprite(pickup);
		}
	}
	
	// a pickup that bursts out and then homes in on the player
	private final void updatePickup(Sprite pickup, int index) 
	{
		pickup.modeTimer++;
		do 
		{
			if (pickup.nextMode != -1) 
			{
				pickup.mode = pickup.nextMode;
				pickup.nextMode = -1;
				pickup.modeTimer = 0;
				switch (pickup.mode) 
				{
					case 0:
					{
						// Bursts out at a random angle from 210° to 330°, which points upward as y
						// grows downward.
						int angle = ResourceLoader.randomBetween(13440, 21120);
						pickup.extraInts[1] = angle;
						pickup.speedX = 8 * FixedMath.cos(angle);
						pickup.speedY = 8 * FixedMath.sin(angle);
						break;
					}
					case 2:
						pickup.setSequence(1);
						break;
					case 3:
						pickup.speedX = 0;
						pickup.speedY = 0;
						break;
				}
			}
			switch (pickup.mode) 
			{
				case 0:
					// Speed falls from 26 at modeTimer 0 to 6 at modeTimer 4, when homing starts.
					pickup.speedX = (20 * (4 - pickup.modeTimer) / 4 + 6) * FixedMath.cos(pickup.extraInts[1]);
					pickup.speedY = (20 * (4 - pickup.modeTimer) / 4 + 6) * FixedMath.sin(pickup.extraInts[1]);
					pickup.moveByVelocity();
					if (pickup.modeTimer >= 4) 
					{
						pickup.nextMode = 1;
					}
					break;
				case 1:
				{
					// Turns its heading toward the player by 960 (15°) per frame, or takes the
					// player's direction once it is passed. Each frame also leaves a trail copy in
					// mode 2.
					int wrapSide = pickup.extraInts[1] > 17280 ? 1 : 0;
					int dx = player.screenX - pickup.screenX;
					int dy = player.screenY - (player.getHeight() >> 1) - pickup.screenY;
					int angle = 0;
					if (dx == 0 && dy == 0) 
					{
						pickup.speedX = 0;
						pickup.speedY = 0;
					}
					else 
					{
						angle = FixedMath.atan2(dy << 6, dx << 6);
					}
					if (wrapSide != 0) 
					{
						if (angle + 23040 > pickup.extraInts[1]) 
						{
							pickup.extraInts[1] = pickup.extraInts[1] + 960;
						}
						else 
						{
							pickup.extraInts[1] = angle + 23040;
						}
					}
					else if (angle < pickup.extraInts[1]) 
					{
						pickup.extraInts[1] = pickup.extraInts[1] - 960;
					}
					else 
					{
						pickup.extraInts[1] = angle;
					}
					// Speed grows with the timer up to frame 17: 15·17/20 + 6 = 18.
					int speed = pickup.modeTimer > 17 ? 17 : pickup.modeTimer;
					pickup.speedX = (15 * speed / 20 + 6) * FixedMath.cos(pickup.extraInts[1]);
					pickup.speedY = (15 * speed / 20 + 6) * FixedMath.sin(pickup.extraInts[1]);
					Sprite trail;
					(trail = world.templates[18].copy()).setScreenPosition(pickup.screenX, pickup.screenY);
					world.addSprite(trail);
					trail.nextMode = 2;
					updatePickup(trail, world.groups[trail.group].length - 1);
					pickup.moveByVelocity();
					// On touch: +1 score, and +2 gauge capped at 70 while the player lives; gauge
					// 69 becomes 70.
					if (Sprite.collides(pickup, 0, player, 0, false)) 
					{
						spawnActor(4, player.screenX, player.screenY - (player.getHeight() >> 1), 0, -1);
						world.removeAt(pickup.group, index);
						score++;
						if (gauge > 0) 
						{
							gauge += Math.min(2, 70 - gauge);
						}
					}
					break;
				}
				case 2:
					// A trail copy plays sequence 1 once and is removed.
					if (pickup.advanceFrame()) 
					{
						world.removeAt(pickup.group, index);
					}
					break;
			}
		} while (pickup.nextMode != -1);
	}
	
	/**
	 * Image of a sprite frame through its part table, taking only the frame's first part.
	 */
	private static Image frameImage(Sprite sprite, int sequence, int frame) 
	{
		return sprite.images.images[sprite.partImages[sprite.sequences[sequence][frame]][0]];
	}
	
	// random point inside the overlap of two collision pieces
	private static int[] randomOverlapPoint(Sprite first, int pieceA, Sprite second, int pieceB) 
	{
		int[] values = new int[2];
		int left1;
		int right1 = (left1 = first.screenX + first.piece.offsetX(pieceA)) + first.piece.width(pieceA);
		int left2;
		int right2 = (left2 = second.screenX + second.piece.offsetX(pieceB)) + second.piece.width(pieceB);
		int top1;
		int bottom1 = (top1 = first.screenY + first.piece.offsetY(pieceA)) + first.piece.height(pieceA);
		int top2;
		int bottom2 = (top2 = second.screenY + second.piece.offsetY(pieceB)) + second.piece.height(pieceB);
		// Each axis draws between the larger start and the smaller end of the two boxes.
		values[0] = ResourceLoader.randomBetween(Math.max(left1, left2), Math.min(right1, right2));
		values[1] = ResourceLoader.randomBetween(Math.max(top1, top2), Math.min(bottom1, bottom2));
		return values;
	}
	
	private void initTables() 
	{
		// Damage for modes 10 to 18: 10 to 12 deal 1, 13 and 14 deal 3, 15 deals 5, 16 and 17 deal
		// 1, 18 deals 3.
		damageTable = new int[] {1, 1, 1, 3, 3, 5, 1, 1, 3};
		// Indexed by effect id. For example effect 3's mode 5 row {41091, 2, 6, 40, 3, 14} shows
		// sequence 2, goes to mode 3 after 40 frames and advances the animation each frame.
		templateTable = new int[36][][];
		templateTable[12] = new int[][] {{50, 2, 30, 512}};
		templateTable[11] = new int[][] {{50, 0, 30, 512}};
		templateTable[10] = new int[][] {{50, 0, 30, 512}};
		// Effect 3 has 12 health (18 at difficulty 1) and 10 contact damage; applySpawnMode() may
		// replace its first mode 3. Row 8 {0, 0, 12, 0} removes it.
		templateTable[3] = new int[][] {{12, 3, 10, 512}, {128, 0, 23, 2}, {171, 0, 26, 50, 80, 46, 0, 34, 2, 12, 33, 4, 512, 256},
				{171, 0, 26, 50, 80, 46, 0, 3, 2, 4, 33, 4, 512, 256},
				{8363, 0, 1, 46, 0, 34, 3, 5, 35, 2, 3, 33, 4, 512, 256}, {41091, 2, 6, 40, 3, 14},
				{128, 3, 31, 1, 0, 0, 12, 8}, {128, 3, 101, 11}, {0, 0, 12, 0}, {20483, 0, 36, 2}, {20483, 0, 36, 3},
				{4099}, {36995, 1, 6, 30, 12, 35, 2, 2, 7, 8, 4, 15, -1, 13}};
		templateTable[1] = new int[][] {{6, 2, 4, 512}, {128, 0, 23, 2}, {163, 0, 102, 20, 50, 128, 1, 46, 1, 3, 2, 4, 13},
				new int[0], {8363, 0, 37, 128, 46, 1, 34, 3, 5, 35, 2, 2, 13}, {41091, 1, 6, 40, 2, 14},
				{128, 2, 31, 1, 0, 0, 12, 8}, {128, 2, 101, 11}, {0, 0, 12, 0}, {20483, 0, 36, 2}, {20483, 0, 36, 2},
				{128, 0, 6, 28, 12}, {131, 0, 42, 0, -1152, 41, 2}, {128, 0, 6, 28, 14},
				{131, 0, 42, 256, -1152, 41, 2}, {128, 0, 6, 28, 16}, {131, 0, 42, 512, -1152, 41, 2}};
		templateTable[2] = new int[][] {{12, 1, 6, 512}, {192, 0, 1, 23, 2}, {162, 0, 26, 50, 80, 108, 64, 15, 60, 3, 2, 4, 13},
				{128, 1, 108, 64, 15, 60, 13, 29}, {8362, 0, 1, 37, 192, 34, 3, 5, 35, 2, 2, 13},
				{8322, 1, 6, 60, 2, 7, 11, 4, 16, -1, 14}, {128, 2, 31, 1, 0, 0, 12, 8}, {128, 2, 101, 11},
				{0, 0, 12, 0}};
		templateTable[4] = new int[][] {{12, 2, 6, 512}};
		templateTable[5] = new int[][] {{20, 3, 12, 512}, {128, 0, 23, 2}, {171, 0, 26, 50, 80, 46, 0, 34, 2, 12, 37, 128, 13},
				{171, 0, 46, 0, 26, 50, 80, 3, 2, 4, 37, 128, 13}, {8363, 0, 1, 34, 3, 5, 35, 2, 3, 37, 128, 13},
				{45187, 2, 40, 9, 960, 6, 40, 3, 14}, {128, 3, 31, 1, 0, 0, 12, 8}, {128, 3, 101, 11}, {0, 0, 12, 0},
				{20483, 0, 36, 2}, {20483, 0, 36, 3}, {4099},
				{36995, 1, 6, 60, 12, 35, 2, 2, 7, 1, 4, 13, -1, 43, 1, 1, 13, 1, 13},
				{171, 0, 26, 50, 80, 46, 0, 13, 43, 1, 2, 2, 0, 34, 2, 14, 37, 128},
				{36995, 1, 6, 60, 2, 35, 2, 2, 13, 7, 1, 4, 1, 11, 7, 1, 4, 1, 13, 7, 1, 4, 1, 15}};
		// Header flags 2560 include 0x800, so a disabled effect 9 runs only in modes 0, 1, 6, 7
		// and 8.
		templateTable[9] = new int[][] {{12, 1, 20, 2560}, {4227, 0, 44, 7, 1792, 34, 2, 2, 13, 26, 50, 80, 46, 0},
				{8323, 1, 23, 3}, {131, 2, 115, 4, 14}, {131, 3, 23, 5, 14}, {131, 4, 41, 12, 14},
				{128, 6, 31, 1, 0, 0, 12, 8}, new int[0], {0, 0, 12, 0}, new int[0], new int[0], new int[0],
				{4227, 5, 23, 1, 14}, new int[0]};
		templateTable[6] = new int[][] {{15, 2, 20, 512}, new int[0], {171, 0, 1, 3, 2, 3, 13, 102, 8, 50, 128, 0},
				{171, 0, 1, 102, 8, 75, 128, 0, 3, 3, 5, 4, 2, 2, 13}, {171, 0, 102, 8, 50, 128, 0, 6, 15, 5, 13},
				{41091, 1, 6, 40, 3, 14}, {128, 2, 31, 1, 0, 0, 12, 8}, {128, 0, 101, 11}, {0, 0, 12, 0},
				{20483, 0, 36, 2}, {20483, 0, 36, 3}, {4099}};
		// Effect 8 shares effect 6's tables.
		templateTable[8] = templateTable[6];
		templateTable[7] = new int[][] {{15, 2, 20, 512}, new int[0], {171, 0, 1, 45, 60, 160, 5, 13, 102, 8, 50, 128, 0},
				new int[0], {8323, 0, 6, 20, 2}, {41091, 1, 6, 60, 4, 14}, {128, 2, 31, 1, 0, 0, 12, 8},
				{128, 0, 101, 11}, {0, 0, 12, 0}, {20483, 0, 36, 2}, {20483, 0, 36, 3}, {4099}};
		templateTable[15] = new int[][] {{1, 2, 8, 1536}, new int[0], {128, 0, 105, 512, 13, 10}, new int[0], new int[0],
				new int[0], {0, 0, 19, 0, -1, 0, 12, 0}};
		templateTable[17] = new int[][] {{1, 2, 8, 512}};
		templateTable[16] = new int[][] {{1, 2, 10, 512}, new int[0], {128, 0, 103, 384, -4160, 4160, 0, 3, 1, 5, 39, 6, 10},
				new int[0], new int[0], {128, 1, 100, 14, 11}, {0, 0, 19, 0, -1, 0, 12, 0}};
		templateTable[13] = new int[][] {{1, 0, 12, 512}};
		// A first mode of -1 makes effect 14 start from its spawn stride.
		templateTable[14] = new int[][] {{1, -1, 0, 512}, new int[0], new int[0], new int[0], new int[0], new int[0],
				{0, 0, 19, 0, -1, 0, 12, 0}};
		templateTable[20] = new int[][] {{1, -1, 10, 512}};
	}
	
	public static final void openPrompt(int which) 
	{
		String[] lines;
		menuTexts = (lines = ResourceLoader.splitLines(ResourceLoader.readFile("/s.pak", 0), '\n'))[2];
		menuLabels = lines[3];
		menuBox = new Dialog(0, screenWidth - 32 - 32, screenHeight - 32 - 32, -1, 0, 0, 2);
		switch (which) 
		{
			case 0:
				menuBox.setText(lines[0]);
				break;
			case 1:
				menuBox.setText(lines[1]);
				break;
		}
		int length = lines.length;
		while (--length >= 0) 
		{
			lines[length] = null;
		}
	}
	
	public static final void closePrompt() 
	{
		menuBox = null;
		menuTexts = null;
		menuLabels = null;
	}
	
	/**
	 * Needs openPrompt() first. Button 0 confirms even before the box is done; confirming hides
	 * the buttons and runs the activation, giving 1 on success and restoring the buttons
	 * otherwise. Cancel gives 2, no input 0.
	 */
	public static final int checkGameOver() 
	{
		if (menuBox.isDone() && GameCanvas.isKeyPressed(327712) || GameCanvas.isSpriteVisible(0)) 
		{
			ButtonIcon[] savedButtons = GameCanvas.sprites;
			GameCanvas.clearSprites();
			if (ResourceLoader.runActivation(menuTexts, menuLabels) == 1) 
			{
				return 1;
			}
			GameCanvas.sprites = savedButtons;
		}
		else if (GameCanvas.isKeyPressed(131072) || GameCanvas.isSpriteVisible(1)) 
		{
			return 2;
		}
		return 0;
	}
	
	/**
	 * A solid fill, the border and the prompt text cover the whole screen.
	 */
	public static final void drawPrompt(Graphics g, Image frame, Image corner) 
	{
		GameCanvas.fillScreen(g, -15200717);
		ResourceLoader.drawBorder(g, frame, corner, 0, 0, screenWidth, screenHeight);
		menuBox.draw(g, 0, 0, screenWidth, screenHeight, 3);
	}
	
	/**
	 * Reads s.pak entry 3 as the scrolling line and measures its width.
	 */
	private final void loadIntro() 
	{
		introImage = ResourceLoader.decode(ResourceLoader.readFile("/s.pak", 3));
		introWidth = ResourceLoader.stringWidth(introImage);
	}
	
	private final void resetIntro() 
	{
		introOffset = 0;
	}
	
	// scrolls the text line from right to left along the bottom edge
	private final void drawIntroScroll(Graphics g) 
	{
		// Starts at the right edge and moves 1 px per frame until fully gone: a 400 px line on a
		// 240 px screen takes 640 frames.
		if (introOffset < screenWidth + introWidth) 
		{
			ResourceLoader.drawText(g, introImage, screenWidth - introOffset, screenHeight - ResourceLoader.fontHeight, -1, 0, 0);
			introOffset++;
		}
	}
}
