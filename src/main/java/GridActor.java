/*
 * Models one actor on a grid of 24-pixel tiles, advanced by update and drawn by draw. A numeric
 * state selects what update does: state 3 walks one tile through step, 8 drops one tile, 7 carries
 * the actor through linked kind-10 actors, and others play frame tables or count down delay before
 * returning to state 0. A move begins with startMove, which sets the next cell, the side and a
 * 24-pixel timer, and step fires tile and actor effects at the halfway point and on arrival. The
 * actor reads and changes shared level data through GameCanvas statics and plays effects through
 * SoundManager.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GridActor {
    /**
     * Walk frames that setDirection picks, stepped through by counter in state 2 and, for kinds 15
     * and 16, in step.
     */
    private static final byte[] verticalFrames = { 2, 1, 0, 0, 1, 2 };
    private static final byte[] horizontalFrames = { 2, 0, 0, 1, 2 };
    /**
     * Played by state 9: startSink starts at index 0 through counter -1, and a fall landing on
     * tile 26 starts at index 16 through counter 15.
     */
    private static final byte[] fadeFrames = { 27, 27, 27, 27, 27, 27, 28, 29, 28, 29, 28, 29, 28, 29, 28, 29, 30, 31, 32, 33, 34, 35, 36
    };
    /**
     * Played once by state 5 from index 0, after which the actor enters state 6.
     */
    private static final byte[] flashFrames = { 42, 42, 42, 42, 42, 42, 38, 38, 39, 39, 40, 40, 41, 41, 41, 40, 40, 40, 41, 41, 41, 40, 40
    };
    /**
     * bounceFrames and stepOffsets run together in state 11, one entry per 3 updates. The ten
     * offsets sum to 0 on both axes, so the sliding actor ends on the pixel where it began.
     */
    private static final byte[] bounceFrames = { 12, 13, 14, 12, 13, 14, 12, 13, 14, 12 };
    private static final byte[][] stepOffsets = { { 0, 2 }, { 2, 0 }, { 0, -2 }, { 0, -2 }, { -2, 0 }, { -2, 0 }, { 0, 2 }, { 0, 2 }, { 2, 0 }, { 0, -2 }
    };
    /**
     * Idle cycle of state 1: entry i shows cycleFrames[i] for cycleDurations[i] + 1 updates, then
     * the cycle wraps to entry 0.
     */
    private static final byte[] cycleFrames = { 27, 25, 26, 25, 26, 25, 26, 25, 24 };
    private static final byte[] cycleDurations = { 6, 2, 2, 2, 2, 2, 2, 2, 50 };
    /**
     * Unit cell steps indexed by direction: 0 is negative y (up on screen), 1 positive x, 2
     * positive y, 3 negative x.
     */
    private static final byte[][] directionVectors = { { 0, -1 }, { 1, 0 }, { 0, 1 }, { -1, 0 } };
    /**
     * Four-entry sequence played by states 15 and 16; draw uses these frames as absolute rows
     * without adding frameOffsets.
     */
    private static final byte[] deathFrames = { 89, 90, 89, 90 };
    /**
     * Base strip row per kind, added in draw while state is below 15; its 20 entries bound kind to
     * 0..19 there.
     */
    private static final byte[] frameOffsets = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 15, 16, 19, 21, 22, 23, 66, 81, 0, 8 };

    /**
     * Passed to GameCanvas.removeActor to take this actor out of play.
     */
    public int id;

    /**
     * Its use depends on kind: a level number that step loads when a kind-11 actor is reached and
     * the value is above 0, the item carried by the chaser with -1 for none, and the next link
     * that applyLinked copies into nextLink.
     */
    public int target = -1;

    private Image image;
    public int frame;
    public int direction;
    /**
     * tileX and tileY are the cell the actor occupies; nextX and nextY are the cell a move or fall
     * is heading to, equal to it after placeAt.
     */
    public int tileX;
    public int tileY;
    public int nextX;
    public int nextY;
    /**
     * Top-left of the drawn 24-by-24 cell; kinds other than 10, 11 and 12 sit 12 pixels above
     * their tile.
     */
    public int pixelX;
    public int pixelY;
    public boolean visible;
    public int kind;
    /**
     * Tile value of the occupied cell as last recorded; step and the fall in update copy
     * pendingTile into it on arrival.
     */
    public int tileType;
    public int state;
    /**
     * Countdown for states 4, 10 and 11 and for the idle cycle; in state 7 it holds the link mode
     * set by applyLinked.
     */
    public int delay;
    /**
     * Frame index into the active table for most states; kind 15 uses it in state 0 as the idle
     * countdown and kind 9 as a 0/1 toggle.
     */
    public int counter;
    /**
     * Read as the link mode when another actor passes through this one in applyLinked;
     * finishInteract acts only while it is in 0..63.
     */
    public int progress;
    /**
     * Pixels left in the current move or fall, starting at 24; step reacts when it reaches 16, 12
     * and 0.
     */
    private int timer;
    public int nextLink;
    /**
     * side is the side chosen for the current move; wasSide takes it on arrival and is what
     * collidesAt and the chaser check compare when the actor is not moving.
     */
    public boolean side;
    public boolean wasSide;
    /**
     * Set whenever a move, strain or turn starts; the next state-0 update sees it and calls
     * resetState.
     */
    private boolean dirty;
    /**
     * While positive, draw shifts the frame 12 rows down; startStrain sets 3 and a pushing kind-15
     * move sets 9.
     */
    private int stepsLeft;
    /**
     * Tile value of the destination, copied into tileType on arrival.
     */
    private int pendingTile;
    /**
     * True only for kind 15; gates the level finish, the chaser exchange, the tile changes and the
     * triggers in step.
     */
    private boolean tracked;
    private byte[] animFrames;
    public boolean highlighted;

    /**
     * Compared with the squared pixel distance in update: dy * dy < 16 means |dy| is at most 3.
     */
    public static int maxDeltaY = 16;

    /**
     * 12 * 12 = 144, so dx * dx < 144 allows |dx| up to 11 pixels.
     */
    public static int maxDeltaX = 12 * 12;

    public GridActor(int id) {
        this.dirty = false;
        this.stepsLeft = 0;
        this.id = id;
    }

    /**
     * Enters state 15, where update plays deathFrames and then returns to state 0 with frame 0.
     * The image is switched to panelImage for the sequence even for kinds 18 and up; updateImage
     * restores theirs at the end.
     */
    public void reset() {
        playSound(4, 1);
        this.counter = 0;
        this.frame = deathFrames[0];
        this.image = GameCanvas.panelImage;
        this.state = 15;
    }

    /**
     * The animation counter restarts only when the direction actually changes, so repeated moves
     * the same way keep their walk cycle. Odd (horizontal) directions use horizontalFrames and
     * even ones use verticalFrames.
     */
    public void setDirection(int dir) {
        if (this.direction != dir) {
            this.counter = 0;
            this.direction = dir;
        }
        if ((dir & 0x1) == 0) {
            this.animFrames = verticalFrames;
        } else {
            this.animFrames = horizontalFrames;
        }
        this.dirty = true;
    }

    /**
     * Reports whether cell (x, y) on the given side is blocked by this actor for a mover heading
     * srcDir. A moving actor (state 3) blocks only on a matching side: head-on it covers its
     * current and next cells, at a right angle it covers the cells of its move, and going the same
     * way as the mover it never blocks. An actor that is not moving blocks only its own cell on
     * wasSide.
     */
    public boolean collidesAt(int x, int y, boolean side, int srcDir) {
        // Opposite direction: srcDir 3 gives 5, wrapped to 1.
        int oppDir = srcDir + 2;
        if (oppDir > 3) {
            oppDir -= 4;
        }
        if (this.state == 3) {
            if (side == this.side) {
                if (this.direction == oppDir) {
                    if (this.nextX == x && this.nextY == y) {
                        return true;
                    }
                    if (this.tileX == x && this.tileY == y) {
                        return true;
                    }
                } else if (this.direction != srcDir) {
                    // Whichever axis the move takes, the two branches together match only the
                    // current and next cells.
                    if (x == this.nextX) {
                        if (y == this.tileY || y == this.nextY)
                            return true;
                    } else if (y == this.nextY && (x == this.tileX || x == this.nextX)) {
                        return true;
                    }
                }
            }
        } else {
            return (this.tileX == x && this.tileY == y && side == this.wasSide);
        }
        return false;
    }

    /**
     * Like reset but ends in state 16, where update removes the actor once deathFrames finish;
     * kind 16 gets its own sound.
     */
    public void startVanish() {
        if (this.kind == 16) {
            playSound(8, 1);
        } else {
            playSound(5, 1);
        }
        this.counter = 0;
        this.frame = deathFrames[0];
        this.image = GameCanvas.panelImage;
        this.state = 16;
    }

    /**
     * Drops one cell down: state 8 moves 8 pixels per update, so the 24-pixel timer runs out after
     * 3 updates and tile becomes the landing cell's tileType.
     */
    public void startFall(int tile) {
        this.state = 8;
        this.pendingTile = tile;
        this.nextX = this.tileX;
        this.nextY = this.tileY + 1;
        this.timer = 24;
        this.direction = 2;
        this.frame = 30;
    }

    /**
     * counter starts at -1 so the first state-9 update shows fadeFrames[0]; the actor ends
     * invisible in state 6.
     */
    public void startSink() {
        playSound(2, 1);
        this.counter = -1;
        this.state = 9;
    }

    public void updateImage() {
        if (this.kind < 18) {
            this.image = GameCanvas.panelImage;
        } else {
            this.image = GameCanvas.titleImage;
        }
    }

    /**
     * Full setup for a new role: clears counters and links, then places the actor.
     */
    public void setup(int tileX, int tileY, int dir, int kind) {
        this.kind = kind;
        this.tracked = (kind == 15);
        updateImage();
        this.delay = 0;
        this.counter = 0;
        this.progress = 0;
        this.nextLink = -1;
        this.target = -1;
        placeAt(tileX, tileY, dir);
    }

    /**
     * Puts the actor idle and visible on a cell with no move in progress. direction is assigned
     * before setDirection, so setDirection sees no change and leaves counter as it was; it still
     * sets dirty and picks animFrames.
     */
    public void placeAt(int tileX, int tileY, int dir) {
        this.nextX = this.tileX = tileX;
        this.nextY = this.tileY = tileY;
        this.tileType = GameCanvas.getTile(tileX, tileY);
        this.direction = dir;
        // Example: tile (3, 2) for kind 15 gives pixel (72, 36).
        this.pixelX = tileX * 24;
        this.pixelY = tileY * 24;
        if (this.kind != 10 && this.kind != 12 && this.kind != 11) {
            this.pixelY -= 12;
        }
        if (this.kind == 11 || this.kind >= 15) {
            this.frame = 1;
        } else {
            this.frame = 0;
        }
        setDirection(dir);

        this.state = 0;
        this.visible = true;
        this.wasSide = false;
    }

    /**
     * State 5 plays flashFrames from index 0, the counter starting at -1, then leaves the actor in
     * state 6.
     */
    public void startFlash() {
        playSound(0, 1);
        this.counter = -1;
        this.state = 5;
    }

    /**
     * The image is a vertical strip of 24-pixel rows. The clip shows one cell at the actor's
     * position, and the strip is shifted up so that row fr falls into it.
     */
    public void draw(Graphics g) {
        if (!this.visible) {
            return;
        }
        int fr = this.frame;
        // States 15 and 16 draw frame as an absolute row. Below them the kind's base row is added,
        // and in states under 5 other than 1 also the facing: 2 rows per direction for kinds above
        // 16, 3 for kinds 15 and 16.
        if (this.state < 15) {
            fr += frameOffsets[this.kind];
            if (this.state < 5 && this.state != 1) {
                if (this.kind > 16) {
                    fr += this.direction << 1;
                } else if (this.kind >= 15) {
                    fr += this.direction * 3;
                }
                if (this.stepsLeft > 0) {
                    fr += 12;
                }
            }
        }
        // Example: kind 15 facing 1 at frame 2 with no stepsLeft gives 2 + 23 + 3 = 28 rows, so
        // the image is drawn 672 pixels above pixelY.
        fr *= 24;

        g.setClip(this.pixelX, this.pixelY, 24, 24);

        g.drawImage(this.image, this.pixelX, this.pixelY - fr, Graphics.TOP | Graphics.LEFT);
    }

    public static void playSound(int sfx, int times) {
        SoundManager.playSound(sfx, times);
    }

    /**
     * Presses this actor from state 0 (entering 12) or 13 (entering 14) and notifies
     * GameCanvas.pressSwitch; in any other state it does nothing, so a press while already pressed
     * is ignored.
     */
    public void tryInteract() {
        if (this.state == 0 || this.state == 13) {
            this.frame = 1;

            playSound(9, 1);

            if (this.state == 0) {
                this.state = 12;
            } else if (this.state == 13) {
                this.state = 14;
            }

            GameCanvas.pressSwitch(this);
        }
    }

    /**
     * State 2 advances animFrames once per update for 3 updates, with draw shifted 12 rows, then
     * goes back to state 0.
     */
    public void startStrain() {
        this.dirty = true;
        this.stepsLeft = 3;
        this.state = 2;
    }

    /**
     * Releases a pressed actor into state 13, from which tryInteract can press it again; step
     * calls it on the actor of a cell being left.
     */
    public void finishInteract() {
        if ((this.state == 12 || this.state == 14) && this.progress <= 63 && this.progress >= 0) {
            this.frame = 0;
            playSound(10, 1);
            this.state = 13;
            GameCanvas.releaseSwitch(this);
        }
    }

    /**
     * update returns to state 0 after frames updates.
     */
    public void startPause(int frames) {
        this.delay = frames;
        this.state = 4;
    }

    /**
     * kind 15 gets counter 100, so its idle cycle (state 1) begins on the 101st state-0 update.
     */
    public void resetState() {
        this.state = 0;
        if (this.kind >= 15 && this.kind <= 17) {
            this.frame = 1;
        }
        if (this.kind == 15) {
            this.counter = 100;
        }
        this.stepsLeft = 0;
        this.dirty = false;
    }

    /**
     * State 10 lasts frames updates, during which the actor is hidden while the chaser is in state
     * 11; it then resets to state 0.
     */
    public void startStun(int frames) {
        playSound(3, 1);
        this.state = 10;
        this.direction = 2;
        this.delay = frames;
        this.frame = 42;
    }

    /**
     * Carries this actor through the kind-10 actor other: other.progress is the mode,
     * other.counter and other.delay a target cell, other.target the next link. The mode is kept in
     * delay and drives state 7. Modes 0 and 2 move to the kind-10 actor that findActorByKind
     * returns for targetX, mode 1 to cell (targetX, targetY). placeAt makes the actor visible and
     * idle, so the last two assignments must follow it.
     */
    private void applyLinked(GridActor other) {
        playSound(11, 1);

        int mode = other.progress;
        int targetX = other.counter;
        int targetY = other.delay;
        this.nextLink = other.target;
        this.delay = mode;

        switch (mode) {
            case 0:
            case 2: {
                GridActor target = GameCanvas.findActorByKind(10, targetX);
                placeAt(target.tileX, target.tileY, 2);

                // Overrides the tile value placeAt read from the grid.
                this.tileType = 51;
                this.nextLink = target.target;
                if (this.kind == 15 && mode == 0) {
                    GameCanvas.scrollTo(target.tileX, target.tileY, 12, -8);
                }
                break;
            }

            case 1:
                placeAt(targetX, targetY, 2);

                this.tileType = GameCanvas.getTile(targetX, targetY);
                if (this.kind == 15) {
                    GameCanvas.scrollTo(targetX, targetY, 12, -8);
                }
                break;
        }

        this.visible = false;
        this.state = 7;
    }

    /**
     * Applies entry 0 at once; state 11 applies the other nine, one per 3 updates, finishing after
     * 30 updates with GameCanvas.returnChaser.
     */
    public void startSlide() {
        this.counter = 0;
        this.delay = 3;
        this.frame = bounceFrames[0];
        this.pixelX += stepOffsets[0][0];
        this.pixelY += stepOffsets[0][1];
        this.state = 11;
    }

    /**
     * Only one wrap is made, so delta must be 0..3; a turn of 3 from direction 2 gives 5, wrapped
     * to 1.
     */
    public void advanceDirection(int delta) {
        this.direction += delta;
        if (this.direction > 3) {
            this.direction -= 4;
        }
    }

    /**
     * One tick: a proximity check for kinds above 16, then the work of the current state.
     */
    public void update() {
        if (this.kind > 16) {
            GridActor player = GameCanvas.player;
            // The player must be in a state below 5 and on the same side; startFlash moves it to
            // state 5, so the check does not fire again while the player stays in state 5 or
            // above.
            if (player.state < 5 && player.side == this.side) {
                int dy = this.pixelY - player.pixelY;
                if (dy * dy < maxDeltaY) {
                    int dx = this.pixelX - player.pixelX;
                    if (dx * dx < maxDeltaX) {
                        player.startFlash();
                    }
                }
            }
        }
        switch (this.state) {
            // Shared end of reset and startVanish: counter walks deathFrames, and after the last
            // entry state 15 returns to idle while state 16 removes the actor; either way it stops
            // being the selected actor.
            case 15:
            case 16:
                this.counter++;
                if (this.counter < deathFrames.length) {
                    this.frame = deathFrames[this.counter];
                    break;
                }
                if (this.state == 15) {
                    this.state = 0;
                    updateImage();
                    this.frame = 0;
                    this.counter = 0;
                } else {
                    GameCanvas.removeActor(this.id);
                }
                if (this == GameCanvas.selectedActor) {
                    GameCanvas.selectedActor = null;
                }
                break;

            case 0:
                // The first idle update after a move, strain or turn clears its leftovers.
                if (this.dirty) {
                    resetState();
                }

                // kind 15 counts counter down and enters the state-1 idle cycle once it drops
                // below 0.
                if (this.kind == 15) {
                    this.counter--;
                    if (this.counter < 0) {
                        this.counter = 0;
                        this.frame = cycleFrames[this.counter];
                        this.delay = cycleDurations[this.counter];
                        this.state = 1;
                    }
                } else if (this.kind == 9) {
                    this.counter = 1 - this.counter;
                    if (this.counter == 0) {
                        this.frame++;
                        if (this.frame > 5) {
                            this.frame = 0;
                        }
                    }
                } else if (this.kind >= 17 &&
                        !GameCanvas.tryMoveActor(this, this.direction)) {
                    // Kinds 17 and up walk straight on; when tryMoveActor fails they turn, 17 by 2
                    // (reverse), 18 by 3 and 19 by 1, then pause for one update.
                    int delta = 0;
                    switch (this.kind) {
                        case 17:
                            delta = 2;
                            break;

                        case 18:
                            delta = 3;
                            break;

                        case 19:
                            delta = 1;
                            break;
                    }

                    int dir = this.direction + delta;
                    if (dir > 3) {
                        dir -= 4;
                    }

                    // Only kind 17 checks that the turned direction is open; if it is not, the
                    // direction stays and a kind-12 actor on its own cell is pressed instead.
                    boolean canMove = (this.kind >= 18 || GameCanvas.canMoveTo(this.tileX, this.tileY, this.kind, dir, this.wasSide));

                    if (canMove) {
                        advanceDirection(delta);
                    } else {
                        GridActor actor = GameCanvas.findStaticActorAt(this.tileX, this.tileY);

                        if (actor != null && actor.kind == 12) {
                            actor.tryInteract();
                        }
                    }

                    this.delay = 1;
                    this.state = 4;
                }
                break;

            // State 1 never leaves by itself; it loops until another call changes state.
            case 1:
                if (this.delay > 0) {
                    this.delay--;
                } else {
                    this.counter++;

                    if (this.counter >= cycleFrames.length) {
                        this.counter = 0;
                    }

                    this.frame = cycleFrames[this.counter];
                    this.delay = cycleDurations[this.counter];
                }
                break;

            case 2:
                this.stepsLeft--;
                this.counter++;
                if (this.counter >= this.animFrames.length) {
                    this.counter = 0;
                }
                this.frame = this.animFrames[this.counter];
                if (this.stepsLeft == 0) {
                    this.state = 0;
                }
                break;

            case 3:
                step();
                break;

            // delay must start at 1 or more for the count to reach 0.
            case 4:
                this.delay--;
                if (this.delay == 0) {
                    this.state = 0;
                }
                break;

            case 5:
                this.counter++;
                if (this.counter == flashFrames.length) {
                    this.state = 6;
                } else {
                    this.frame = flashFrames[this.counter];
                }
                break;

            case 7:
                switch (this.delay) {
                    case 0:
                    case 2:
                        // Modes 0 and 2 drop through the linked cells one tile at a time. When
                        // blocked, the next kind-10 actor in the chain (nextLink) takes over.
                        if (GameCanvas.tryMoveActor(this, 2)) {
                            playSound(12, 1);
                        } else {
                            GridActor other = GameCanvas.findActorByKind(10, this.nextLink);

                            applyLinked(other);
                        }
                        break;

                    // Mode 1 lands the actor at once: it reappears through reset's state-15
                    // sequence, and a kind-15 actor becomes the selected one.
                    case 1:
                        if (GameCanvas.hasItem(4)) {
                            GameCanvas.setTileIf(this.nextX, this.nextY, 17, 15);
                            GameCanvas.setTilesAround(this.nextX, this.nextY, 17, 16);
                        }

                        this.visible = true;
                        reset();

                        if (this.kind == 15) {
                            GameCanvas.selectedActor = this;
                        }
                        break;
                }
                break;

            // Falls 8 pixels per update; on landing, tile 26 starts state 9 late in fadeFrames,
            // tiles 37 and up fall another cell, and anything else goes idle.
            case 8:
                this.pixelY += 8;
                this.timer -= 8;
                if (this.timer <= 0) {
                    this.tileType = this.pendingTile;
                    this.tileX = this.nextX;
                    this.tileY = this.nextY;

                    if (this.tileType == 26) {
                        // counter 15 makes the next update show fadeFrames[16], skipping the
                        // earlier frames startSink would play.
                        this.counter = 15;
                        this.state = 9;
                    } else {
                        if (this.tileType >= 37) {
                            startFall(GameCanvas.getTile(this.tileX, this.tileY + 1));
                        } else {
                            resetState();
                        }
                    }
                }
                break;

            // From startSink, each of the 23 entries is shown for one update, and one more update
            // hides the actor.
            case 9:
                this.counter++;
                if (this.counter == fadeFrames.length) {
                    this.state = 6;
                    this.visible = false;
                } else {
                    this.frame = fadeFrames[this.counter];

                    if (this.frame > 29) {
                        this.pixelY += 2;
                    }
                }
                break;

            case 10:
                // Hidden while the chaser is in state 11, shown otherwise.
                this.visible = (GameCanvas.chaserActor.state != 11);
                this.delay--;
                if (this.delay == 0) {
                    this.state = 0;
                    resetState();
                }
                break;

            case 11:
                this.delay--;
                if (this.delay == 0) {
                    this.counter++;
                    if (this.counter >= bounceFrames.length) {
                        this.state = 0;
                        GameCanvas.returnChaser();
                    } else {
                        this.frame = bounceFrames[this.counter];
                        this.pixelX += stepOffsets[this.counter][0];
                        this.pixelY += stepOffsets[this.counter][1];
                    }

                    this.delay = 3;
                }
                break;
        }
    }

    /**
     * One movement tick of 4 pixels, so six calls cover a 24-pixel tile. At timer 16 and 12
     * mid-move effects run, and at 0 the actor takes its new cell and reacts to what it finds
     * there. Because tileX and tileY change only at 0, the mid-move checks still treat the cell
     * being left as the current one.
     */
    private void step() {
        this.pixelX += directionVectors[this.direction][0] * 4;
        this.pixelY += directionVectors[this.direction][1] * 4;

        if (this.stepsLeft > 0) {
            this.stepsLeft--;
        }

        this.timer -= 4;

        // Kinds above 16 flip frame between 0 and 1 every second tick; kinds 15 and 16 step
        // through animFrames.
        if (this.kind > 16) {
            this.counter = 1 - this.counter;

            if (this.counter == 0) {
                this.frame = 1 - this.frame;
            }
        } else if (this.kind >= 15) {
            this.counter++;
            if (this.counter >= this.animFrames.length) {
                this.counter = 0;
            }

            this.frame = this.animFrames[this.counter];
        }

        if (this.timer == 0) {
            this.tileType = this.pendingTile;
            this.wasSide = this.side;

            this.tileX = this.nextX;
            this.tileY = this.nextY;
            this.state = 0;

            // A static actor on the arrival cell acts first: kind 12 is pressed, kind 10 carries
            // the actor on, and kind 11 loads level target when it is above 0; the last two return
            // before any tile effect.
            GridActor actor = GameCanvas.findStaticActorAt(this.tileX, this.tileY);
            if (actor != null) {
                int kind = actor.kind;

                if (kind == 12) {
                    actor.tryInteract();
                } else if (kind == 10) {
                    applyLinked(actor);
                    return;
                } else if (kind == 11) {
                    if (actor.target > 0) {
                        GameCanvas.loadLevel(actor.target);
                    }

                    return;
                }
            }

            // Tile effects for any kind: 26 removes kinds 13 and 14 and sets the cell to 25 with a
            // shake; 59 with another 59 above keeps the actor moving; 54 ends the level for the
            // tracked actor and removes any other; 53 hands the actor to moveActor in its
            // direction.
            switch (this.tileType) {
                case 26:
                    if (this.kind == 13 || this.kind == 14) {
                        GameCanvas.setTile(this.tileX, this.tileY, 25);

                        GameCanvas.removeActor(this.id);

                        GameCanvas.setShake(3, 1);

                        SoundManager.noOp(50, 100);
                    }
                    break;

                case 59:
                    if (GameCanvas.getTile(this.tileX, this.tileY - 1) == 59) {
                        GameCanvas.tryMoveActor(this, this.direction);
                    }
                    break;

                case 54:
                    if (this.tracked) {
                        GameCanvas.finishLevel();
                        return;
                    }
                    GameCanvas.removeActor(this.id);
                    break;

                case 53:
                    GameCanvas.moveActor(this, this.direction);
                    break;
            }

            if (this.tracked) {
                if (GameCanvas.hasChaser) {
                    GridActor chaser = GameCanvas.chaserActor;

                    // When the actor is on the chaser's next tile and side, an empty chaser
                    // (target -1) takes the next inventory item. Otherwise the chaser hands its
                    // item back and vanishes.
                    if (this.tileX == chaser.nextX && this.tileY == chaser.nextY && this.wasSide == chaser.side) {
                        int item = chaser.target;

                        if (item == -1) {
                            item = GameCanvas.popInventory();

                            if (item != -1) {
                                if (item == 4) {
                                    GameCanvas.setTileIf(this.tileX, this.tileY, 15, 17);
                                    GameCanvas.setTilesAround(this.tileX, this.tileY, 16, 17);
                                }

                                chaser.startSlide();

                                chaser.target = item;

                                startStun(60);
                            }
                        } else {
                            GameCanvas.addItem(item);

                            if (item == 4) {
                                GameCanvas.setTileIf(this.tileX, this.tileY, 17, 15);
                                GameCanvas.setTilesAround(this.tileX, this.tileY, 17, 16);
                            }

                            chaser.startVanish();
                        }
                    }
                }

                // Tile effects for the tracked actor: 37..50 fall, 26 sinks, 4 flashes unless item
                // 5 is held, and otherwise lockMoves keeps it moving.
                if (this.tileType >= 37 && this.tileType <= 50) {
                    startFall(GameCanvas.getTile(this.tileX, this.tileY + 1));
                } else if (this.tileType == 26) {
                    startSink();
                } else if (this.tileType == 4) {
                    if (!GameCanvas.hasItem(5)) {
                        startFlash();
                    }
                }
                else if (GameCanvas.lockMoves) {
                    GameCanvas.tryMoveActor(this, this.direction);
                }
            }

        } else if (this.timer == 12) {
            // Halfway through a move, timer 12: effects on the cell being left (tileX, tileY) and
            // on the one ahead (nextX, nextY).
            GridActor fromActor = GameCanvas.findStaticActorAt(this.tileX, this.tileY);
            GridActor toActor = GameCanvas.findStaticActorAt(this.nextX, this.nextY);

            // Behind a tracked actor tile 23 becomes 24 and 24 becomes 26; leaving 51 or 52
            // without a kind-10 actor there calls clearFocus.
            switch (this.tileType) {
                case 23:
                    if (this.tracked) {
                        GameCanvas.setTile(this.tileX, this.tileY, 24);
                    }
                    break;

                case 24:
                    if (this.tracked) {
                        GameCanvas.setTile(this.tileX, this.tileY, 26);
                    }
                    break;

                case 52:
                    if (fromActor == null || fromActor.kind != 10) {
                        GameCanvas.clearFocus(this);
                    } else {
                        this.visible = true;
                    }
                    break;

                case 51:
                    if (fromActor == null || fromActor.kind != 10) {
                        GameCanvas.clearFocus(this);
                    } else {
                        this.visible = true;
                    }
                    break;

                case 53:
                    this.visible = true;
                    break;
            }

            // Ahead: a 52 cell hides the actor if a kind-10 actor stands there and otherwise calls
            // centerOn; 53 and 54 hide it.
            if (this.pendingTile == 52) {
                if (toActor != null && toActor.kind == 10) {
                    this.visible = false;
                } else {
                    GameCanvas.centerOn(this);
                }
            }
            else if (this.pendingTile == 54 || this.pendingTile == 53) {
                this.visible = false;
            }

            // With item 4 held, the cell being left and the one ahead get the same setTileIf and
            // setTilesAround calls with the tile values swapped.
            if (this.tracked) {
                if (GameCanvas.hasItem(4)) {
                    GameCanvas.setTileIf(this.tileX, this.tileY, 15, 17);
                    GameCanvas.setTilesAround(this.tileX, this.tileY, 16, 17);
                    GameCanvas.setTileIf(this.nextX, this.nextY, 17, 15);
                    GameCanvas.setTilesAround(this.nextX, this.nextY, 17, 16);
                }

                // Trigger the first active actor (searching from the end) standing on the target tile
                for (int i = GameCanvas.activeCount; --i >= 0; ) {
                    GridActor actor = GameCanvas.activeActors[i];

                    if (actor.tileX == this.nextX && actor.tileY == this.nextY) {
                        GameCanvas.applyTrigger(actor);

                        break;
                    }
                }
            }

            // Leaving a kind-12 actor's cell releases it through finishInteract.
            if (fromActor != null &&
                    fromActor.kind == 12) {
                fromActor.finishInteract();
            }
        }
        else if (this.timer == 16 && this.pendingTile == 51) {
            // Runs two ticks before timer 12, so the halfway check already sees pendingTile 52 for
            // a 51 destination; a kind-11 actor on that cell is hidden with sound 1.
            GameCanvas.setTile(this.nextX, this.nextY, 52);

            this.pendingTile = 52;

            GridActor fromActor = GameCanvas.findStaticActorAt(this.nextX, this.nextY);
            if (fromActor != null && fromActor.kind == 11) {
                fromActor.visible = false;

                playSound(1, 1);
            }
        }
    }

    /**
     * Starts a one-cell move that step runs for six updates until timer hits 0. pushing adds the
     * 12-row frame shift for 9 ticks, only for kind 15. setDirection comes last, so a turn
     * restarts counter against the direction held before this call.
     */
    public void startMove(int direction, int nextTile, boolean side, boolean pushing) {
        this.nextX = this.tileX + directionVectors[direction][0];
        this.nextY = this.tileY + directionVectors[direction][1];
        this.pendingTile = nextTile;
        this.side = side;
        this.highlighted = (this.wasSide || side);
        this.state = 3;
        this.dirty = true;

        this.timer = 24;
        this.stepsLeft = (pushing && this.kind == 15) ? 9 : 0;

        setDirection(direction);
    }
}
