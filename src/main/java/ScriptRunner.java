/*
 * Runs a scripted cutscene on top of the map scene. startScript starts a script and stops the
 * player in an idle pose. Each update call runs script commands until one makes the script wait,
 * then advances that waiting command one tick at a time until it clears the wait. paint draws the
 * scene with fade bars, typed-out dialog and an alert box, and keyPressed pages dialog or
 * dismisses the alert. The field command remembers the last command so the waiting phase knows
 * what to advance; dialogLines and alertText are null when no dialog or alert is showing.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import util.Animation;
import util.GameUtil;
import util.Screen;
import util.Script;

public final class ScriptRunner {

    /**
     * Owning canvas: its state field is switched between 1 and 0, and its scene renders the map,
     * loads maps and finds animations.
     */
    public GameCanvas canvas;

    /**
     * Wrapped lines of the current dialog. It stays non-null from the dialog command until FIRE
     * pages past the last line, and both paint and keyPressed test it.
     */
    private Vector dialogLines;
    /**
     * Height in pixels of the bottom black bar, kept between 0 and 80; the top bar uses the same
     * value capped at 30.
     */
    private int fadeLevel = 0;
    /**
     * Remaining update calls for a wait command, counted down in the waiting phase.
     */
    private int waitTicks;
    /**
     * Index of the first dialog line on the current page; pages hold three lines.
     */
    private int lineOffset;
    /**
     * Remaining ticks of screen shake; its parity picks the direction of each 4 px jolt.
     */
    private int shakeTicks;
    /**
     * Pixels of the active dialog line revealed per paint call.
     */
    private int charWidth;
    /**
     * Revealed pixel width of the active dialog line, reset to 0 when that line completes or the
     * page changes.
     */
    private int typedWidth;
    /**
     * Index within the page of the line being typed: lines before it draw in full, lines after it
     * are hidden. keyPressed sets it to 4 to show the whole page at once.
     */
    private int activeLine;

    /**
     * Shared speaker box drawn over dialog text; its frame is the role number from the dialog
     * command, so it must be loaded before a dialog runs.
     */
    public static Animation dialogBox;

    /**
     * Last command returned by Script.step, kept across calls so the waiting phase and the alert
     * check know what to advance.
     */
    private String command;
    /**
     * Ticks spent in the waiting phase of an onoff command.
     */
    private int onoffTicks = 0;
    private String alertText;
    /**
     * Alert box animation, loaded on the first alert2 and reused afterwards.
     */
    private Animation alertAnim;

    public ScriptRunner(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Starts the named script and puts the player in a standing pose facing its current direction,
     * with moving, jumping, attacking and queued actions cleared, so it cannot act during the
     * cutscene.
     */
    public final void startScript(String scriptName) {
        Script.start(scriptName);

        // The canvas stays in state 1 until update finds the script no longer running and sets it
        // back to 0.
        canvas.state = 1;
        MapScene.player.moving = false;
        MapScene.player.jumping = false;
        if (MapScene.player.facingLeft)
            MapScene.player.anim.playByName("stopLeft", 0);
        else
            MapScene.player.anim.playByName("stopRight", 0);
        MapScene.player.attacking = false;

        MapScene.player.resetActions();

        // The width of one sample character is the typing step used by paint.
        charWidth = GameCanvas.font.stringWidth("\u56fd");
    }

    /**
     * Runs in two phases: first it executes non-waiting commands in a loop, so several can run in
     * one call; then, if a command made the script wait, it advances that command once. Shake
     * handling runs at the end of every call that reaches it.
     */
    public final void update() {
        if (!Script.isRunning()) {
            canvas.state = 0;
            return;
        }
        // Only a command that calls setWaiting(true) ends this loop; the others take effect at
        // once and the next command is read.
        while (!Script.isWaiting()) {
            command = Script.step();
            // The script can end inside step; the early return skips the waiting and shake code,
            // and the next call sets canvas.state to 0.
            if (!Script.isRunning())
                return;
            if (command == null)
                continue;
            // 统一的脚本命令执行，按名称分发
            if ("dialog".equals(command)) {
                // A dialog waits until keyPressed pages past its last line.
                Script.setWaiting(true);

                // A negative role number shows frame 0 at x 1000, away from the visible screen
                // width; otherwise the box sits at the right screen edge with the role's frame.
                int roleNum = Integer.parseInt(Script.getArg(0));
                dialogLines = new Vector();
                // Text is wrapped 50 px narrower than the screen because lines are drawn from x
                // 20.
                GameUtil.wrapText(dialogLines, Script.getArg(1), GameCanvas.font,
                        Screen.screenWidth - 50);
                activeLine = 0;
                typedWidth = 0;
                lineOffset = 0;
                if (roleNum < 0) {
                    dialogBox.setFrame(0);
                    dialogBox.posX = 1000;
                } else {
                    dialogBox.setFrame(roleNum);
                    dialogBox.posX = Screen.screenWidth;
                }
                // The speaker box sits 80 px above the canvas bottom, 10 px above the first text
                // line.
                dialogBox.posY = canvas.getHeight() - 80;
            } else if ("loadmap".equals(command)) {
                // The send trigger flag is cleared before entering the new map.
                MapScene.sendTriggered = false;
                int mapId = Integer.parseInt(Script.getArg(0));
                canvas.scene.enterMap(mapId);
            } else if ("startboss".equals(command)) {
                // Only one boss is activated, the first non-null one in this fixed order, which
                // starts with bossTwo rather than bossOne.
                if (MapScene.bossTwo != null) {
                    MapScene.bossTwo.active = true;
                } else if (MapScene.bossOne != null) {
                    MapScene.bossOne.active = true;
                } else if (MapScene.bossThree != null) {
                    MapScene.bossThree.active = true;
                } else if (MapScene.bossFour != null) {
                    MapScene.bossFour.active = true;
                } else if (MapScene.bossFive != null) {
                    MapScene.bossFive.active = true;
                } else if (MapScene.bossSix != null) {
                    MapScene.bossSix.active = true;
                }
            } else if ("delScript".equals(command)) {
                // Column 4 of each green rect holds a script id; setting it to -1 disables that
                // trigger. Only the first match changes, and its map id and script id are added to
                // Progress.removedRecords.
                int scriptId = Integer.parseInt(Script.getArg(0));
                short[][] scripts;
                if ((scripts = MapScene.tileMap.getGreenRects()) != null) {
                    for (int s = 0; s < scripts.length; s++) {
                        if (scripts[s][4] == scriptId) {
                            scripts[s][4] = -1;
                            Progress.removedRecords.addElement(new int[] { MapScene.mapId, scriptId });
                            break;
                        }
                    }
                }
            } else if ("anim".equals(command)) {
                // Arguments are file base name, sprite name, tag, starting sequence, x and y; the
                // sprite plays from the start and joins the scene's sprite list.
                Animation anim;
                (anim = Animation.load(Script.getArg(0) + ".anim")).name = Script
                        .getArg(1);
                anim.tag = Integer.parseInt(Script.getArg(2));
                anim.playByName(Script.getArg(3), 0);
                anim.posX = Integer.parseInt(Script.getArg(4));
                anim.posY = Integer.parseInt(Script.getArg(5));
                MapScene.sprites.addElement(anim);
            } else if ("setAnim".equals(command)) {
                // Plays a sequence on the first sprite with the given name. For the player's
                // sprite, a sequence name containing Left or Right also sets the facing, so
                // runLeft faces left; names with neither leave it unchanged.
                String targetName = Script.getArg(0);
                String animName = Script.getArg(1);
                int loop = Integer.parseInt(Script.getArg(2));
                for (int s = 0; s < MapScene.sprites.size(); s++) {
                    Animation anim = (Animation) MapScene.sprites
                            .elementAt(s);
                    if (targetName.equals(anim.name)) {
                        anim.playByName(animName, loop);
                        if (anim == MapScene.player.anim) {
                            if (animName.indexOf("Left") != -1)
                                MapScene.player.facingLeft = true;
                            else if (animName.indexOf("Right") != -1)
                                MapScene.player.facingLeft = false;
                        }
                        break;
                    }
                }
            } else if ("removeAnim".equals(command)) {
                // Removes only the first sprite with the given name; the loop stops right after
                // the removal.
                String targetName = Script.getArg(0);
                for (int s = 0; s < MapScene.sprites.size(); s++) {
                    Animation anim = (Animation) MapScene.sprites
                            .elementAt(s);
                    if (targetName.equals(anim.name)) {
                        MapScene.sprites.removeElement(anim);
                        break;
                    }
                }
            } else if ("startDingban".equals(command)) {
                // The gate animation plays oningL for the argument left and oningR for anything
                // else; nothing happens if no gate is loaded.
                if (MapScene.dingbanAnim != null) {
                    if ("left".equals(Script.getArg(0)))
                        MapScene.dingbanAnim.playByName("oningL", 1);
                    else
                        MapScene.dingbanAnim.playByName("oningR", 1);
                }
            } else if ("moveAnim".equals(command)) {
                // moveAnim, focusAnim and moveWindow do all their work in the waiting phase below.
                Script.setWaiting(true);
            } else if ("focusAnim".equals(command)) {
                Script.setWaiting(true);
            } else if ("moveWindow".equals(command)) {
                Script.setWaiting(true);
            } else if ("black".equals(command)) {
                // Argument 1 starts the bars at 0 so they grow to 80; any other value starts them
                // at 80 so they shrink to 0.
                String direction = Script.getArg(0);
                if ("1".equals(direction))
                    fadeLevel = 0;
                else
                    fadeLevel = 80;
                Script.setWaiting(true);
            } else if ("wait".equals(command)) {
                // A missing or empty argument waits one tick. The count is decremented in this
                // same call, so wait 3 goes 2, 1, 0 over three calls and the script resumes on the
                // fourth.
                String ticksArg;
                if ((ticksArg = Script.getArg(0)) != null && ticksArg.length() > 0)
                    waitTicks = Integer.parseInt(ticksArg);
                else
                    waitTicks = 1;
                Script.setWaiting(true);
            } else if ("alert2".equals(command)) {
                // The alert shows sequence 2; keyPressed switches it to 3 once 2 has finished, and
                // the waiting phase clears the alert and resumes when 3 finishes.
                alertText = Script.getArg(0);
                if (alertAnim == null) {
                    alertAnim = Animation.load("tishikuang.anim");
                    alertAnim.posX = canvas.getWidth() / 2;
                    alertAnim.posY = Screen.screenHeight / 2;
                }
                alertAnim.playByName("2", 1);
                Script.setWaiting(true);
            } else if ("endgame".equals(command)) {
                // The ending text is wrapped to 160 px and starts scrolling 20 px above the canvas
                // bottom; the script does not wait here.
                GameCanvas.endingShown = true;
                GameCanvas.endingLines = new Vector();
                GameUtil
                        .wrapText(
                                GameCanvas.endingLines,
                                "    虽然挫败了秦始皇的复活阴谋，但邪恶的气息并没有因此而消散，人们的积怨、仇恨、贪念和野心仍然吸引着黑暗势力，只要人类不抛弃这些杂念，黑暗势力依旧会伺机复苏。",
                                GameCanvas.font, 160);
                GameCanvas.endingScrollY = canvas.getHeight() - 20;
            } else if ("shake".equals(command)) {
                // Argument 0 means 30 ticks and sets MapScene.shakeRequested, which re-arms the
                // shake each time it runs out while the flag stays set; any other number gives a
                // single shake of that many ticks.
                if ("0".equals(Script.getArg(0))) {
                    shakeTicks = 30;
                    MapScene.shakeRequested = true;
                } else {
                    shakeTicks = Integer.parseInt(Script.getArg(0));
                }
            } else if ("onoff".equals(command)) {
                // Acts only on a switch in its off sequence. Its name split on underscores gives
                // the target animations, so a switch named a_b toggles a and b: on ones play
                // offing, off ones play oning. The switch then plays oning and the script waits. A
                // switch that is already on changes nothing and does not wait.
                for (int s = 0; s < MapScene.switchAnims.size(); s++) {
                    Animation anim;
                    if ((anim = (Animation) MapScene.switchAnims
                            .elementAt(s)).name.equals(Script.getArg(0))) {
                        if ("off".equals(anim.getSequenceName())) {
                            String[] targets = GameUtil.split(anim.name, '_');
                            for (int t = 0; t < targets.length; t++) {
                                Animation target = canvas.scene
                                        .findAnim(targets[t]);
                                if ("on".equals(target.getSequenceName()))
                                    target.playByName("offing", 1);
                                else if ("off".equals(target
                                        .getSequenceName()))
                                    target.playByName("oning", 1);
                            }
                            anim.playByName("oning", 1);
                            Script.setWaiting(true);
                            onoffTicks = 0;
                        }
                        break;
                    }
                }
            } else if ("setDeath".equals(command)) {
                // The death sequence is chosen by whether the current sequence name contains L,
                // then advanced to its end in one call so the boss shows its final death frame at
                // once.
                if (MapScene.bossFour != null) {
                    if (MapScene.bossFour.anim
                            .getSequenceName().indexOf("L") != -1)
                        MapScene.bossFour.anim.playByName(
                                "deathL", 1);
                    else
                        MapScene.bossFour.anim.playByName(
                                "deathR", 1);
                    while (!MapScene.bossFour.anim
                            .isFinished())
                        MapScene.bossFour.anim.advance();
                }
            } else if ("scboss4".equals(command)) {
                Script.setWaiting(true);
            } else if ("scboss6".equals(command)) {
                if (MapScene.bossSix != null)
                    MapScene.bossSix.enterPhaseTwo();
            } else if ("isSkill1".equals(command)) {
                // These three commands store 1 or 0 in the named script variable according to the
                // player's skill flag.
                String varName = Script.getArg(0);
                if (MapScene.player.hasSkill1)
                    Script.setVariable(varName, "1");
                else
                    Script.setVariable(varName, "0");
            } else if ("isSkill2".equals(command)) {
                String varName = Script.getArg(0);
                if (MapScene.player.hasSkill2)
                    Script.setVariable(varName, "1");
                else
                    Script.setVariable(varName, "0");
            } else if ("isSkill3".equals(command)) {
                String varName = Script.getArg(0);
                if (MapScene.player.hasSkill3)
                    Script.setVariable(varName, "1");
                else
                    Script.setVariable(varName, "0");
            } else if ("getAnimXY".equals(command)) {
                // Stores the sprite position in two variables named from the prefix, so prefix p
                // gives pX and pY. The name is tested again after the loop because a failed search
                // leaves anim pointing at the last sprite.
                String varPrefix = Script.getArg(0);
                String targetName = Script.getArg(1);
                Animation anim = null;
                for (int s = 0; s < MapScene.sprites.size(); s++) {
                    anim = (Animation) MapScene.sprites.elementAt(s);
                    if (targetName.equals(anim.name)) {
                        break;
                    }
                }
                if (anim != null && targetName.equals(anim.name)) {
                    Script.setVariable(varPrefix + "X", String.valueOf(anim.posX));
                    Script.setVariable(varPrefix + "Y", String.valueOf(anim.posY));
                }
            }
        }
        // Runs once per update call, including the call that issued the command.
        if (Script.isWaiting()) {
            // 等待逻辑，在脚本等待期间执行
            if ("wait".equals(command)) {
                if (--waitTicks < 1)
                    Script.setWaiting(false);
            } else if ("moveAnim".equals(command)) {
                // Arguments are sprite name, destination x and y, step, and an optional camera
                // flag. Each axis moves by the absolute step and snaps on overshoot: x 100 to 107
                // with step 5 gives 105, then 107.
                Animation anim = null;
                String targetName = Script.getArg(0);
                for (int s = 0; s < MapScene.sprites.size(); s++) {
                    anim = (Animation) MapScene.sprites.elementAt(s);
                    if (targetName.equals(anim.name)) {
                        break;
                    }
                }
                int destX = Integer.parseInt(Script.getArg(1));
                int destY = Integer.parseInt(Script.getArg(2));
                int step = GameUtil.abs(Integer.parseInt(Script.getArg(3)));
                if (anim.posX > destX) {
                    anim.posX -= step;
                    if (anim.posX <= destX)
                        anim.posX = destX;
                } else if (anim.posX < destX) {
                    anim.posX += step;
                    if (anim.posX >= destX)
                        anim.posX = destX;
                }
                if (anim.posY > destY) {
                    anim.posY -= step;
                    if (anim.posY <= destY)
                        anim.posY = destY;
                } else if (anim.posY < destY) {
                    anim.posY += step;
                    if (anim.posY >= destY)
                        anim.posY = destY;
                }
                // The optional fifth argument "1" keeps the camera on the moving sprite. The argument
                // count is checked first so shorter commands don't read a missing argument.
                if (Script.getArgCount() > 4 && "1".equals(Script.getArg(4)))
                    MapScene.tileMap
                            .setViewPosition(anim.posX - Screen.screenWidth / 2, anim.posY - 80
                                    - Screen.screenHeight / 2);
                // The script resumes only when both axes have reached the destination.
                if (anim.posX == destX && anim.posY == destY)
                    Script.setWaiting(false);
            } else if ("focusAnim".equals(command)) {
                Animation anim = null;
                String targetName = Script.getArg(0);
                for (int s = 0; s < MapScene.sprites.size(); s++) {
                    anim = (Animation) MapScene.sprites.elementAt(s);
                    if (targetName.equals(anim.name)) {
                        break;
                    }
                }
                // The camera target puts the sprite at the screen centre, shifted by the same 80
                // px as moveAnim's camera follow.
                int focusX = anim.posX - Screen.screenWidth / 2;
                int focusY = anim.posY - 80 - Screen.screenHeight / 2;
                boolean arrived = moveCameraTo(focusX, focusY);
                if (arrived) {
                    Script.setWaiting(false);
                }
            } else if ("moveWindow".equals(command)) {
                // Moves the camera to an explicit view position given by the first two arguments.
                int wx = Integer.parseInt(Script.getArg(0));
                int wy = Integer.parseInt(Script.getArg(1));
                boolean arrived = moveCameraTo(wx, wy);
                if (arrived) {
                    Script.setWaiting(false);
                }
            } else if ("black".equals(command)) {
                // Steps are 4 px per tick: growing from 0 takes 21 ticks because 84 is the first
                // value over 80, while shrinking from 80 reaches 0 after 20 ticks.
                String direction = Script.getArg(0);
                if ("1".equals(direction)) {
                    if ((fadeLevel += 4) > 80) {
                        fadeLevel = 80;
                        Script.setWaiting(false);
                    }
                } else {
                    if ((fadeLevel -= 4) <= 0) {
                        fadeLevel = 0;
                        Script.setWaiting(false);
                    }
                }
            } else if ("scboss4".equals(command)) {
                // The player runs 6 px per tick toward bossFour until within 20 px horizontally,
                // then plays a down pose facing the boss and the script resumes.
                if (GameUtil.abs(MapScene.player.anim.posX
                        - MapScene.bossFour.anim.posX) < 20) {
                    if (MapScene.player.anim.posX >
                    MapScene.bossFour.anim.posX)
                        MapScene.player.anim.playByName(
                                "downLeft", 1);
                    else
                        MapScene.player.anim.playByName(
                                "downRight", 1);
                    Script.setWaiting(false);
                } else {
                    if (MapScene.player.anim.posX >
                    MapScene.bossFour.anim.posX) {
                        MapScene.player.anim.playByName(
                                "runLeft", 0);
                        MapScene.player.anim.posX -= 6;
                    } else {
                        MapScene.player.anim.playByName(
                                "runRight", 0);
                        MapScene.player.anim.posX += 6;
                    }
                }
            } else if ("onoff".equals(command)) {
                // The scene is updated here so the toggled animations play during the wait; the
                // script resumes after 31 ticks, when the counter first exceeds 30.
                canvas.scene.update();

                if (++onoffTicks > 30) {
                    Script.setWaiting(false);
                }
            }
            // Checked whatever command is waiting, so an alert can end the wait once sequence 3
            // has played out.
            if (alertText != null) {
                if ("3".equals(alertAnim.getSequenceName())
                        && alertAnim.isFinished()) {
                    alertText = null;
                    Script.setWaiting(false);
                }
            }
        }
        // While shakeRequested stays set, the shake restarts at 30 ticks each time it ends.
        if (MapScene.shakeRequested && shakeTicks <= 0) {
            shakeTicks = 30;
        }

        // The view moves 4 px up on even counts and 4 px down on odd ones; over 30 ticks these
        // cancel out.
        if (shakeTicks > 0) {
            shakeTicks--;
            if (shakeTicks % 2 == 0)
                MapScene.tileMap.viewY -= 4;
            else
                MapScene.tileMap.viewY += 4;
        }
    }

    /**
     * Clamps the target to the map so the view stays inside it, asks scrollView for up to 10 px
     * per axis, and snaps the view to the target when it passes it. Returns true once both axes
     * match, so callers invoke it each tick until then. Example: viewX 95 toward 100 scrolls to
     * 105 and snaps to 100.
     */
    private boolean moveCameraTo(int destX, int destY) {
        if (destX < 0)
            destX = 0;
        else if (destX > MapScene.tileMap.pixelWidth
                - Screen.screenWidth)
            destX = MapScene.tileMap.pixelWidth
                    - Screen.screenWidth;
        if (destY > MapScene.tileMap.pixelHeight
                - Screen.screenHeight)
            destY = MapScene.tileMap.pixelHeight
                    - Screen.screenHeight;
        else if (destY < 0)
            destY = 0;
        if (MapScene.tileMap.viewX > destX) {
            MapScene.tileMap.scrollView(-10, 0);
            if (MapScene.tileMap.viewX <= destX) {
                MapScene.tileMap.viewX = destX;
            } else if (MapScene.tileMap.viewX < 0) {
                destX = 0;
                MapScene.tileMap.viewX = 0;
            }
        } else if (MapScene.tileMap.viewX < destX) {
            MapScene.tileMap.scrollView(10, 0);
            if (MapScene.tileMap.viewX >= destX) {
                MapScene.tileMap.viewX = destX;
            } else if (MapScene.tileMap.viewX >= MapScene.tileMap.pixelWidth
                    - Screen.screenWidth) {
                destX = MapScene.tileMap.pixelWidth
                        - Screen.screenWidth;
                MapScene.tileMap.viewX = destX;
            }
        }
        if (MapScene.tileMap.viewY > destY) {
            MapScene.tileMap.scrollView(0, -10);
            if (MapScene.tileMap.viewY <= destY) {
                MapScene.tileMap.viewY = destY;
            } else if (MapScene.tileMap.viewY <= 0) {
                destY = 0;
                MapScene.tileMap.viewY = 0;
            }
        } else if (MapScene.tileMap.viewY < destY) {
            MapScene.tileMap.scrollView(0, 10);
            if (MapScene.tileMap.viewY >= destY) {
                MapScene.tileMap.viewY = destY;
            } else if (MapScene.tileMap.viewY >= MapScene.tileMap.pixelHeight
                    - Screen.screenHeight) {
                destY = MapScene.tileMap.pixelHeight
                        - Screen.screenHeight;
                MapScene.tileMap.viewY = destY;
            }
        }
        return MapScene.tileMap.viewX == destX
                && MapScene.tileMap.viewY == destY;
    }

    /**
     * Draws the scene first, then the fade bars, the dialog and the alert in that order, so later
     * layers cover earlier ones.
     */
    public final void paint(Graphics g) {
        canvas.scene.render(g);

        // With fadeLevel 80 the top bar is 30 px and the bottom bar 80 px; at 0 nothing is drawn.
        if (fadeLevel > 0) {
            g.setColor(0);
            // The clip is set to the whole canvas before the bars are filled.
            g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
            int topH;
            if ((topH = fadeLevel) > 30)
                topH = 30;
            g.fillRect(0, 0, canvas.getWidth(), topH);
            g.fillRect(0, canvas.getHeight() - fadeLevel,
                    canvas.getWidth(), fadeLevel);
        }

        if (dialogLines != null) {
            // The dialog background animation is drawn at the horizontal centre and the bottom
            // edge of the canvas.
            MapScene.dialogAnim.drawAt(g, 0, 0, canvas.getWidth() / 2,
                    canvas.getHeight());

            g.setColor(0x00FFFFFF);
            g.setClip(0, 0, Screen.screenWidth, canvas.getHeight());

            int endLine;
            // A page shows up to three lines; the last page may have fewer.
            if ((endLine = lineOffset + 3) > dialogLines.size())
                endLine = dialogLines.size();
            int y = canvas.getHeight() - 70;
            for (int i = lineOffset; i < endLine; i++) {
                String line = (String) dialogLines.elementAt(i);
                // Typewriter effect: the active line is clipped to 20 plus typedWidth pixels,
                // widening by charWidth per paint, so reveal speed follows the paint rate. Once
                // the revealed width reaches the line's width, the next line starts.
                if (activeLine == i - lineOffset) {
                    g.setClip(0, y - 1, 20 + typedWidth,
                            GameCanvas.font.getHeight() + 2);
                    typedWidth += charWidth;
                    if (typedWidth >= GameCanvas.font.stringWidth(line)) {
                        activeLine++;
                        typedWidth = 0;
                    }
                    g.drawString(line, 20, y, 0);
                } else if (i - lineOffset < activeLine) {
                    g.setClip(0, y - 1, canvas.getWidth(),
                            GameCanvas.font.getHeight() + 2);
                    g.drawString(line, 20, y, 0);
                }
                y += GameCanvas.font.getHeight() + 2;
            }

            // The speaker box is drawn after the text, so it lies on top.
            dialogBox.draw(g, 0, 0);
        }
        // The text is centred horizontally on the canvas and vertically within the current frame's
        // clip rectangle, offset by the animation's position, and clipped to that rectangle.
        if (alertText != null) {
            alertAnim.draw(g, 0, 0);

            short[] clip;
            if ((clip = alertAnim.getClip()) != null) {
                g.setColor(0x00FFFFFF);
                g.setClip(clip[0] + alertAnim.posX, clip[1]
                        + alertAnim.posY, clip[2], clip[3]);
                g.drawString(alertText,
                        (canvas.getWidth() - g.getFont()
                                .stringWidth(alertText)) / 2, clip[1]
                                + alertAnim.posY
                                + (clip[3] - g.getFont()
                                        .getHeight()) / 2, 0);
            }
            // Advancing here once per paint is what lets sequences 2 and 3 finish.
            alertAnim.advance();
        }
    }

    public final void keyPressed(int keyCode) {
        // Keys are ignored during map transitions.
        if (MapScene.transitioning)
            return;
        int action = canvas.getGameAction(keyCode);
        // An open dialog takes input before an alert.
        if (dialogLines != null && Script.isWaiting()) {
            if (action == GameCanvas.FIRE) {
                // activeLine 3 or more means every line of the page is shown. On a last page of
                // fewer lines it stops at their count, which the second test catches. Only then
                // does FIRE turn the page. Paging past the end clears the dialog and resumes the
                // script.
                if (activeLine >= 3 || activeLine + lineOffset >= dialogLines.size()) {
                    lineOffset += 3;
                    if (lineOffset >= dialogLines.size()) {
                        Script.setWaiting(false);
                        dialogLines = null;
                    }
                    activeLine = 0;
                    typedWidth = 0;
                } else {
                    // FIRE while text is still typing sets the active line past the page, so the
                    // next paint shows every line in full; a second FIRE turns the page.
                    activeLine = 4;
                }
            } else if (action == GameCanvas.UP) {
                if ((lineOffset -= 2) < 0)
                    lineOffset = 0;
                activeLine = 4;
                typedWidth = 0;
            }
        } else if (alertText != null) {
            // FIRE is accepted only after sequence 2 has finished; sequence 3 then plays, and the
            // waiting phase closes the alert when it ends.
            if (action == GameCanvas.FIRE
                    && "2".equals(alertAnim.getSequenceName())
                    && alertAnim.isFinished()) {
                alertAnim.playByName("3", 1);
            }
        }
    }
}
