package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.ImageDrawer;
import unnamed.ImageLoader;
import unnamed.GameInfo;
import unnamed.SkillData;
import unnamed.TextRenderer;
import unnamed.TextUtil;

public final class GameCanvas extends GameState {
  public static int screenWidth;
  public static int screenHeight;
  public static HudPanel currentView;
  public static DialogPanel config;
  public static int[] counts;
  public static Image[] uiImages;
  public static Image[] images;
  public static boolean inBattle;
  public static boolean hudFlag;
  static boolean battleFlag;
  private static Image[] iconImages;
  private static Image[] frameImages;
  private static Image[] buttonImages2;
  static int[][] hitBoxes;
  private static int bounceTimer;
  private int instanceOffset;
  public static int selectedSlot2;
  static int healthFlashTimer;

  private static SpriteAnimator menuOverlay;
  private static boolean overlayActive;

  private static boolean comboActive;
  private static Image actorImage;
  private static int[] comboSteps;
  private static int actorIndex;
  public static boolean animationPending;
  private static SpriteAnimator comboButtons;
  private static long lastComboTime;
  private static long currentTime;

  private void loadUiImages() {
    uiImages = new Image[1];
    for (int i = 0; i < uiImages.length; i++)
      uiImages[i] = ImageLoader.loadImage("/UI/GameUI/ui" + i + ".png");
    loadHeroHeadImages();

    loadSkillImages();

    loadEnemyImages();

    loadMenuImages();
  }

  private static void loadHeroHeadImages() {
    frameImages = new Image[4];
    for (int i = 0; i < frameImages.length; i++)
      frameImages[i] = ImageLoader.loadImage("/UI/GameUI/HeroHead/ui" + i + ".png");
  }

  private static void loadSkillImages() {
    iconImages = new Image[4];
    for (int i = 0; i < iconImages.length; i++)
      iconImages[i] = ImageLoader.loadImage(
          "/UI/GameUI/skill/ui" + i + ".png");
  }

  private static Image[] cardImages;

  private static void loadEnemyImages() {
    cardImages = new Image[2];
    for (int i = 0; i < cardImages.length; i++)
      cardImages[i] = ImageLoader.loadImage("/UI/GameUI/Enemy/ui" + i + ".png");
  }

  private static void loadMenuImages() {
    buttonImages2 = new Image[7];
    for (int i = 0; i < buttonImages2.length; i++) {
      System.out.println("ui" + i + "= ");
      buttonImages2[i] = ImageLoader.loadImage("/UI/GameUI/menu/ui" + i + ".png");
    }
  }

  private static void drawMenuButtons() {
    // The buttons are hidden once the level is complete or while battleFlag is set.
    if (!levelComplete && !battleFlag) {
      ImageDrawer.drawTransformed(graphics, buttonImages2[2], 0, screenHeight, 1,
          Graphics.BOTTOM | Graphics.LEFT);
      ImageDrawer.drawTransformed(graphics, buttonImages2[2], screenWidth, screenHeight, 0,
          Graphics.BOTTOM | Graphics.RIGHT);

      ImageDrawer.drawTransformed(graphics, buttonImages2[3], screenWidth / 2, screenHeight, 1,
          Graphics.BOTTOM | Graphics.RIGHT);
      ImageDrawer.drawTransformed(graphics, buttonImages2[3], screenWidth / 2, screenHeight, 0,
          Graphics.BOTTOM | Graphics.LEFT);

      ImageDrawer.drawTransformed(graphics, buttonImages2[0], 0, screenHeight, 0,
          Graphics.BOTTOM | Graphics.LEFT);
      ImageDrawer.drawTransformed(graphics, buttonImages2[0], screenWidth, screenHeight, 1,
          Graphics.BOTTOM | Graphics.RIGHT);

      // buttonImages2[1] is a strip of four rows. The left label uses row 0, or row 2 when
      // screenId is 17, and the right label uses row 1 or row 3.
      ImageDrawer.drawRegionTransformed(graphics, buttonImages2[1], 4, screenHeight - 3, 0, screenId == 17
          ? 2 * buttonImages2[1].getHeight() / 4
          : 0, buttonImages2[1].getWidth(), buttonImages2[1].getHeight() / 4, 0,
          Graphics.BOTTOM | Graphics.LEFT);
      ImageDrawer.drawRegionTransformed(graphics, buttonImages2[1], screenWidth - 4, screenHeight - 3, 0, screenId == 17
          ? 3 * buttonImages2[1].getHeight() / 4
          : buttonImages2[1].getHeight() / 4, buttonImages2[1].getWidth(),
          buttonImages2[1].getHeight() / 4, 0, Graphics.BOTTOM | Graphics.RIGHT);
    }
  }

  /**
   * Each hitBoxes row is {skill id, x, y, transform, anchor, icon set}. The set picks
   * iconImages[set*2] as the base and [set*2+1] as a strip of four frames. iconOffset has one row,
   * so the set must be 0 when the skill id is not negative.
   */
  private static void drawSkillEffects() {
    boolean t = false;
    int[][] iconOffset = {
        {4, 3, 23, 0}
    };
    if (hitBoxes != null)
      for (int i = 0; i < hitBoxes.length; i++) {
        ImageDrawer.drawTransformed(graphics,
            iconImages[hitBoxes[i][5] * 2], hitBoxes[i][1],
            hitBoxes[i][2], hitBoxes[i][3], hitBoxes[i][4]);
        // Negative ids skip the frame and cooldown drawing.
        if (hitBoxes[i][0] >= 0 && SkillData.isAvailable(hitBoxes[i][0])) {
          int frameWidth = iconImages[hitBoxes[i][5] * 2 + 1]
              .getWidth() / 4;
          int frameHeight = iconImages[hitBoxes[i][5] * 2 + 1]
              .getHeight();

          // barHeight grows as the cooldown runs down: a frame height of 40, a maximum of 10 and a
          // cooldown of 4 give 24. A zero maximum counts as full.
          int barHeight = SkillData.getMaxCooldown(hitBoxes[i][0]) == 0
              ? frameHeight
              : frameHeight
              * (SkillData.getMaxCooldown(hitBoxes[i][0])
              - SkillData
              .getCooldown(hitBoxes[i][0]))
              / SkillData.getMaxCooldown(hitBoxes[i][0]);

          switch (hitBoxes[i][4]) {
            case Graphics.TOP | Graphics.RIGHT :
              // Offsets are negated in place and the array lives for the whole call, so each row
              // sees the signs left by earlier rows.
              iconOffset[hitBoxes[i][5]][0] = -iconOffset[hitBoxes[i][5]][0];
              break;

            case Graphics.BOTTOM | Graphics.LEFT :
              iconOffset[hitBoxes[i][5]][1] = -iconOffset[hitBoxes[i][5]][1];
              // t records that y was already flipped by a BOTTOM|LEFT row, so a later BOTTOM|RIGHT
              // row does not flip it back.
              t = true;
              break;

            case Graphics.BOTTOM | Graphics.RIGHT :
              iconOffset[hitBoxes[i][5]][0] = -iconOffset[hitBoxes[i][5]][0];
              iconOffset[hitBoxes[i][5]][1] = t
                  ? iconOffset[hitBoxes[i][5]][1]
                  : -iconOffset[hitBoxes[i][5]][1];
              iconOffset[hitBoxes[i][5]][2] = 0;
              break;
          }

          ImageDrawer.drawRegionTransformed(graphics,
              iconImages[hitBoxes[i][5] * 2 + 1],
              hitBoxes[i][1] + iconOffset[hitBoxes[i][5]][0],
              hitBoxes[i][2] + iconOffset[hitBoxes[i][5]][1],
              SkillData.getFrame(
                  hitBoxes[i][0]) * frameWidth,
              0, frameWidth, frameHeight, 0, hitBoxes[i][4]);

          // While cooling down, the two halves, iconImages 2 and 3, each move half of barHeight
          // away from the other, so they open wider as the cooldown runs down. Each half is
          // clipped to its own rectangle.
          if (SkillData.getCooldown(hitBoxes[i][0]) != 0)
            switch (hitBoxes[i][4]) {
              case Graphics.BOTTOM | Graphics.LEFT :
                ImageDrawer.setClipTransformed(graphics, hitBoxes[i][1] + 5,
                    hitBoxes[i][2] - iconImages[2].getHeight(),
                    iconImages[2].getWidth(),
                    iconImages[2].getHeight(), hitBoxes[i][3],
                    hitBoxes[i][4]);

                TextUtil.drawImage(graphics, iconImages[2],
                    hitBoxes[i][1] + 5,
                    hitBoxes[i][2] - iconImages[2].getHeight()
                        - barHeight / 2,
                    hitBoxes[i][4]);

                ImageDrawer.setClipTransformed(graphics, hitBoxes[i][1] + 5,
                    hitBoxes[i][2] - 5, iconImages[3].getWidth(),
                    iconImages[3].getHeight(), hitBoxes[i][3],
                    hitBoxes[i][4]);

                TextUtil.drawImage(graphics, iconImages[3],
                    hitBoxes[i][1] + 5,
                    hitBoxes[i][2] - 5 + barHeight / 2,
                    hitBoxes[i][4]);
                break;

              case Graphics.BOTTOM | Graphics.RIGHT :
                ImageDrawer.setClipTransformed(graphics, hitBoxes[i][1] - 5,
                    hitBoxes[i][2] - iconImages[2].getHeight(),
                    iconImages[2].getWidth(),
                    iconImages[2].getHeight(), hitBoxes[i][3],
                    hitBoxes[i][4]);

                TextUtil.drawImage(graphics, iconImages[2],
                    hitBoxes[i][1] - 5,
                    hitBoxes[i][2] - iconImages[2].getHeight()
                        - barHeight / 2,
                    hitBoxes[i][4]);

                ImageDrawer.setClipTransformed(graphics, hitBoxes[i][1] - 5,
                    hitBoxes[i][2] - 5, iconImages[3].getWidth(),
                    iconImages[3].getHeight(), hitBoxes[i][3],
                    hitBoxes[i][4]);

                TextUtil.drawImage(graphics, iconImages[3],
                    hitBoxes[i][1] - 5,
                    hitBoxes[i][2] - 5 + barHeight / 2,
                    hitBoxes[i][4]);
                break;
            }

        }
        // Id -1 draws the two halves closed, without clipping.
        if (hitBoxes[i][0] == -1)
          switch (hitBoxes[i][4]) {
            case Graphics.BOTTOM | Graphics.LEFT :
              ImageDrawer.drawTransformed(graphics, iconImages[2], hitBoxes[i][1] + 5,
                  hitBoxes[i][2] - iconImages[2].getHeight(),
                  hitBoxes[i][3], hitBoxes[i][4]);

              ImageDrawer.drawTransformed(graphics, iconImages[3], hitBoxes[i][1] + 5,
                  hitBoxes[i][2] - 5, hitBoxes[i][3], hitBoxes[i][4]);
              break;

            case Graphics.BOTTOM | Graphics.RIGHT :
              ImageDrawer.drawTransformed(graphics, iconImages[2], hitBoxes[i][1] - 5,
                  hitBoxes[i][2] - iconImages[2].getHeight(),
                  hitBoxes[i][3], hitBoxes[i][4]);

              ImageDrawer.drawTransformed(graphics, iconImages[3], hitBoxes[i][1] - 5,
                  hitBoxes[i][2] - 5, hitBoxes[i][3], hitBoxes[i][4]);
              break;
          }

      }
  }

  public static void resetBounce(int healTime) {
    bounceTimer = 2;
  }

  private static void drawHeroPanel(int baseX, int baseY) {
    // The panel is always drawn at the top left corner, shaken by the bounce timer
    int x = 0 + bounceTimer;
    int y = 5 + bounceTimer;
    // The shake decays by flipping sign and shrinking, so from 2 the offsets run 2, -1, then 0.
    if (bounceTimer != 0)
      if ((bounceTimer = -bounceTimer) < 0)
        bounceTimer++;
      else if (bounceTimer > 0)
        bounceTimer--;

    int coirn1W = frameImages[1].getWidth();
    int coirn1H = frameImages[1].getHeight();

    int coirn2W = frameImages[2].getWidth();
    int coirn2H = frameImages[2].getHeight();

    int coirn3W = frameImages[3].getWidth();
    int coirn3H = frameImages[3].getHeight();

    ImageDrawer.drawImage(graphics, frameImages[0], x, y, 0);
    // Bar width scales with the value: a 60-pixel bar at 30 of 120 HP shows 15 pixels. The maxima
    // must be nonzero.
    ImageDrawer.drawRegion(graphics, frameImages[1], x + 51, y + 20, 0,
        0, coirn1W * SkillData.getHp(0)
            / SkillData.getMaxHp(0),
        coirn1H, 0);

    ImageDrawer.drawRegion(graphics, frameImages[2], x + 40, y + 28, 0,
        0, coirn2W * SkillData.getMp(0)
            / SkillData.getMaxMp(0),
        coirn2H, 0);

    ImageDrawer.drawRegion(graphics, frameImages[3], x + 35, y + 34, 0,
        0, coirn3W * SkillData.getExp(0)
            / SkillData.getMaxExp(),
        coirn3H, 0);

    ImageDrawer.drawNumber(graphics, uiImages[0], SkillData.getLevel(0),
        45, 8, 8, uiImages[0].getHeight(),
        Graphics.TOP | Graphics.HCENTER);

    String text = new StringBuffer().append(GameInfo.getDisplayValue()).toString();

    ImageDrawer.setClip(graphics, 0, 0, screenWidth, screenHeight, 0);
    // A black copy one pixel lower is drawn first and gives the coloured text a shadow.
    graphics.setColor(0);
    TextUtil.drawString(graphics, text,
        x + 70 + 20, 1, 0);
    graphics.setColor(16175630);
    TextUtil.drawString(graphics,
        new StringBuffer().append(text).toString(),
        x + 70 + 20, 0, 0);
    scrollBar.drawAt(x + 70 + 5, 15);

    // A nonzero sequence plays once and then returns to sequence 0.
    if (scrollBar.sequence != 0)
      if (scrollBar.looped)
        scrollBar.setSequence(0, true);

  }

  private static SpriteAnimator scrollBar;

  public static int frameCount;

  private static BossState activeMonster;
  private static int displayTimer;
  static int bossId;
  private static int blinkTimer;
  static boolean bossBarVisible;

  private static void drawBossBar(int x, int y) {
    if (displayTimer > 0) {
      if (activeMonster.hp <= 0) {
        // A defeated boss blinks for a while before the bar disappears
        if (blinkTimer % 2 == 0)
          activeMonster.animation.draw(x, 24,
              activeMonster.flip[0],
              activeMonster.flip[1],
              activeMonster.frame);

        // After 21 frames of blinking the timer is zeroed. The decrement below then takes it to
        // -1, so clearBoss runs in this same frame.
        if (++blinkTimer > 20) {
          displayTimer = 0;
          blinkTimer = 0;
        }
      } else {
        activeMonster.animation.draw(x, 24, activeMonster.flip[0],
            activeMonster.flip[1],
            activeMonster.frame);
      }

      graphics.setColor(0);
      graphics.setClip(x - 90 + 6, 24, 90 - 6, 50);

      graphics.fillRect(x - 90 + 6, 24, 90 - 6, 11);

      graphics.setColor(14929860);
      graphics.fillRect(x - 1 - 82, 25, 82, 9);

      graphics.setColor(6956569);
      graphics.fillRect(x - 90 + 10, 26, 78, 7);

      graphics.setColor(0);
      graphics.fillRect(x - 90 + 11, 27, 76, 5);

      graphics.setColor(14897448);
      // maxHp is forced to 1 so the two widths below never divide by zero.
      if (activeMonster.maxHp <= 0)
        activeMonster.maxHp = 1;
      // The trailing bar is drawn first and the current HP on top of it; 76 is the inner width.
      graphics.fillRect(x - 90 + 11, 27, 76 * activeMonster.shownHp
          / activeMonster.maxHp, 5);

      graphics.setColor(5299476);
      graphics.fillRect(x - 90 + 11, 27,
          76 * activeMonster.hp / activeMonster.maxHp, 5);

      String name = "";
      // Enraged bosses show their name in red. Types not listed get an empty name.
      int col = activeMonster.enraged ? 0xff0000 : 0xffffff;

      switch (activeMonster.type) {
        case 9 :
          name = "双流剑魁";
          break;
        case 16 :
          name = "小丑皇";
          break;
        case 17 :
          name = "腐鱼蚀骨";
          break;
        case 18 :
          name = "魔元祸胎";
          break;
        case 20 :
          name = "葬魂兽";
          break;
        case 72 :
          name = "影界王";
          break;
        case 41 :
          name = "巨石像";
          break;
        case 42 :
          name = "幼虫祸种";
          break;
      }

      TextRenderer.drawColoredString(graphics, name, x - 2, 24 + 13,
          col, 0, Graphics.TOP | Graphics.RIGHT);

      if (activeMonster.shownHp > activeMonster.hp) {
        // The shown HP trails the real HP by a twentieth of the gap each frame, or by 2 when the
        // gap is under 20. A gap of 200 drops by 10, while a gap of 20 to 39 drops by 1.
        activeMonster.shownHp -= (activeMonster.shownHp
            - activeMonster.hp)
            / 20 == 0 ? 2
            : (activeMonster.shownHp - activeMonster.hp)
            / 20;
        // This clamp keeps the trailing bar from ending below the real one.
        if (activeMonster.shownHp <= activeMonster.hp)
          activeMonster.shownHp = activeMonster.hp;
      }

      activeMonster.update(false);
      --displayTimer;
      if (displayTimer <= 0) {
        clearBoss();
      }
    }
    // This flag is reset on every draw, so it is true only between a showBoss call and the next
    // draw.
    bossBarVisible = false;
  }

  /**
   * activeMonster is nulled together with displayTimer = 0, which keeps drawBossBar from touching
   * it.
   */
  private static void clearBoss() {
    activeMonster = null;
    displayTimer = 0;
    blinkTimer = 0;
    bossBarVisible = false;
  }

  /**
   * The same boss id only updates hp, so the trailing bar keeps its own shownHp. A new id, or no
   * boss at all, rebuilds the copy from monster and replays the intro. Every call refills the
   * display to 40 frames.
   */
  static void showBoss(BossState monster) {
    bossBarVisible = true;
    if (activeMonster != null) {
      if (bossId != monster.id) {
        activeMonster = null;
        activeMonster = new BossState();
        activeMonster.init((short) monster.type);
        activeMonster.hp = monster.hp;
        if (bossId != monster.id)
          activeMonster.shownHp = monster.shownHp;
        bossId = monster.id;
        activeMonster.maxHp = monster.maxHp;
        activeMonster.level = monster.level;
        activeMonster.enraged = monster.enraged;
        activeMonster.flip[0] = false;
        playBossIntro((short) monster.type);
      } else
        activeMonster.hp = monster.hp;
    } else {
      activeMonster = null;
      activeMonster = new BossState();
      activeMonster.init((short) monster.type);
      activeMonster.hp = monster.hp;
      activeMonster.shownHp = monster.shownHp;
      bossId = monster.id;
      activeMonster.maxHp = monster.maxHp;
      activeMonster.level = monster.level;
      activeMonster.enraged = monster.enraged;
      activeMonster.flip[0] = false;
      playBossIntro((short) monster.type);
    }
    displayTimer = 40;
  }

  /**
   * Types 16 and 72 get their own intro action unless already in one of the listed actions. Type
   * 20 keeps action 24. All other types, and type 20 in any other action, get action 20.
   */
  private static void playBossIntro(int type) {
    switch (type) {
      case 16 :
        if (activeMonster.action != 23 && activeMonster.action != 24)
          activeMonster.setAction(19, false);
        return;
      case 20 :
        if (activeMonster.action == 24)
          return;
        break;
      case 72 :
        if (activeMonster.action != 19 && activeMonster.action != 20)
          activeMonster.setAction(12, false);
        return;
      default :
        break;
    }
    activeMonster.setAction(20, false);
  }

  static boolean active;
  private static long startTime;
  static int countdown;
  static boolean isPlaying;
  static int frameCounter;

  /**
   * This runs only while nothing is playing. Each start bumps countdown and restarts the overlay
   * at sequence 1.
   */
  public static void startCombo() {
    if (!isPlaying) {
      menuOverlay.setSequence(1, true);
      overlayActive = true;
      startTime = System.currentTimeMillis();
      countdown++;
      isPlaying = true;
    }
  }

  public static boolean isComboActive() {
    return comboActive;
  }

  public static void showComboAction(int id, int actor,
      boolean lock) {
    setComboSequence(id, actor);
    GameCanvas.animationPending = lock;
  }

  public static void setComboSequence(int id, int actor) {
    // Every new or cleared combo drops a pending lock; showComboAction sets it again after this
    // call.
    animationPending = false;
    // A negative id clears the steps but keeps actorImage loaded.
    if (id < 0) {
      comboSteps = null;
      comboActive = false;
      return;
    }
    if (actorImage == null)
      actorImage = ImageLoader.loadImage("/m_s_image/Actor5.png");
    // A negative actor falls back to sprite 0.
    if (actor < 0) {
      actorIndex = 0;
    } else
      actorIndex = actor;
    // Each pair of decimal digits of the id is one combo step
    int divisor = 100;
    int len = 1;
    comboSteps = null;
    // This counts the two-digit pairs, so ids of up to eight digits give up to four steps.
    while (id / divisor > 0) {
      len++;
      divisor *= 100;
    }
    comboSteps = new int[len];
    for (int i = 0; i < comboSteps.length; i++) {
      // Steps are read from the highest pair down. For id 50811 the divisor grows to 1000000 with
      // len 3, giving steps 5, 8, 11. A zero pair becomes a step that is never drawn or waited
      // for.
      comboSteps[i] = id / (divisor / 100) % 100;
      divisor /= 100;
    }

    if (comboSteps.length == 1) {
      switch (comboSteps[0]) {
        case 5 :
          comboButtons.setSequence(3, false);
          break;
        case 8 :
          comboButtons.setSequence(1, false);
          break;
        case 11 :
          comboButtons.setSequence(1, false);
          break;
      }
    }
    comboActive = true;
  }

  /**
   * This works like setComboSequence but also sets active, so updateCombo reads input. A negative
   * id also drops actorImage and may release the selected slot. animationPending is not touched
   * here.
   */
  public static void setComboSequenceAndLock(int id,
      int actor) {

    if (id < 0) {
      comboSteps = null;
      actorImage = null;
      comboActive = false;
      active = false;
      // Clearing a locked combo while musicMuted is set also writes 99 into column 7 of the
      // selected slot and releases the slot with -1.
      if (musicMuted && selectedSlot2 >= 0) {
        levelData[selectedSlot2][7] = 99;
        selectedSlot2 = -1;
      }
      return;
    }
    if (actorImage == null)
      actorImage = ImageLoader.loadImage("/m_s_image/Actor5.png");
    if (actor < 0) {
      actorIndex = 0;
    } else
      actorIndex = actor;
    int divisor = 100;
    int len = 1;
    comboSteps = null;
    while (id / divisor > 0) {
      len++;
      divisor *= 100;
    }
    comboSteps = new int[len];
    for (int i = 0; i < comboSteps.length; i++) {
      comboSteps[i] = id / (divisor / 100) % 100;
      divisor /= 100;
    }
    // The button animation follows the step. A single 5 uses sequence 3, 8 uses 1, 11 uses 0 here
    // (1 in setComboSequence), and any two-step combo uses 0. Other lengths keep the current
    // sequence.
    if (comboSteps.length == 1) {
      switch (comboSteps[0]) {
        case 5 :
          comboButtons.setSequence(3, false);
          break;
        case 8 :
          comboButtons.setSequence(1, false);
          break;
        case 11 :
          comboButtons.setSequence(0, false);
          break;
      }
    } else if (comboSteps.length == 2)
      comboButtons.setSequence(0, false);

    comboActive = true;
    active = true;
  }

  private void updateCombo() {
    if (!comboActive)
      return;
    // Sprite coordinates carry 8 fraction bits, so the shift gives pixels before the camera is
    // subtracted.
    int startx = (sprites[actorIndex].getX() >> 8)
        - cameraX;
    int starty = (sprites[actorIndex].getY() >> 8)
        - cameraY;

    int x = 0;
    int y = 0;
    boolean first = true;
    for (int i = 0; i < comboSteps.length; i++) {
      // Only steps not yet pressed are drawn.
      if (comboSteps[i] > 0) {
        int posX = actorIndex == 0 ? startx
            : startx;
        int posY = actorIndex == 0 ? starty - 70
            : starty - 48;

        int num = 0;
        // Icons sit 33 pixels apart. With an odd count x = posX - len/2 + 33*i, so three steps
        // land at posX-1, posX+32 and posX+65. An even count adds 21 to num, so two steps land at
        // posX-22 and posX+11.
        if ((comboSteps.length) % 2 == 0) {
          num = (comboSteps.length) / 2 - i * (32
              + 1) - 12 + 33;
        } else {
          num = (comboSteps.length) / 2 - i * (32
              + 1);
        }

        x = posX - num;
        y = posY;
        // 在头上显示的组合键
        if (first) {
          first = false;

        }
        comboButtons.drawAt(x + 3, y + 3);
      }
    }
    // Without active or animationPending the steps are only drawn, and no input is read.
    if (active || animationPending) {
      boolean killed = true;
      // Finished steps are stored negated, so the first positive step is the one awaited. Only
      // that step is tested each frame, and the combo ends only when no step is positive.
      for (int i = 0; i < comboSteps.length; i++)
        if (comboSteps[i] > 0) {

          // Too slow since the last step: the finished steps are reset
          if (i > 0
              && ((currentTime = System
                  .currentTimeMillis())
                  - lastComboTime > 400)) {
            // The first step is never timed, since the check needs i > 0. Each later step must
            // come within 400 ms of the previous press.
            lastComboTime = currentTime;
            // abs turns every finished step positive again, so the combo restarts from its first
            // step.
            for (int j = 0; j < i; j++)
              comboSteps[j] = Math
                  .abs(comboSteps[j]);
            killed = false;
            break;
          }
          switch (comboSteps[i]) {
            case 4 :
              if (isRightHeld(true)) {
                comboSteps[i] = -Math.abs(comboSteps[i]);
                lastComboTime = System
                    .currentTimeMillis();
                currentTime = System
                    .currentTimeMillis();
              }
              break;
            case 2 :
              if (isLeftHeld(true)) {
                comboSteps[i] = -Math.abs(comboSteps[i]);
                lastComboTime = System
                    .currentTimeMillis();
                currentTime = System
                    .currentTimeMillis();
              }

              break;
            case 1 :
              if (isDownHeld(true)) {
                comboSteps[i] = -Math.abs(comboSteps[i]);
                lastComboTime = System
                    .currentTimeMillis();
                currentTime = System
                    .currentTimeMillis();
              }
              break;
            case 3 :
              if (isUpHeld(true)) {
                comboSteps[i] = -Math.abs(comboSteps[i]);
                lastComboTime = System
                    .currentTimeMillis();
                currentTime = System
                    .currentTimeMillis();
              }
              break;
            case 5 :
              if (isFireHeld(true)) {
                comboSteps[i] = -Math.abs(comboSteps[i]);
                lastComboTime = System
                    .currentTimeMillis();
                currentTime = System
                    .currentTimeMillis();
              }
              break;
            case 6 :
              if (isKeyHeld128(true)) {
                comboSteps[i] = -Math.abs(comboSteps[i]);
                lastComboTime = System
                    .currentTimeMillis();
                currentTime = System
                    .currentTimeMillis();
              }
              break;

            case 7 :
              if (isKeyHeld512(true)) {
                comboSteps[i] = -Math.abs(comboSteps[i]);
                lastComboTime = System
                    .currentTimeMillis();
                currentTime = System
                    .currentTimeMillis();
              }
              break;
            case 8 :
              if (isKeyHeld1(true)) {
                comboSteps[i] = -Math.abs(comboSteps[i]);
                lastComboTime = System
                    .currentTimeMillis();
                currentTime = System
                    .currentTimeMillis();
              }
              break;
            case 9 :
              if (isKeyHeld262144(true)) {
                comboSteps[i] = -Math.abs(comboSteps[i]);
                lastComboTime = System
                    .currentTimeMillis();
                currentTime = System
                    .currentTimeMillis();
              }
              break;

            case 10 :
              if (isKeyHeld524288(true)) {
                comboSteps[i] = -Math.abs(comboSteps[i]);
                lastComboTime = System
                    .currentTimeMillis();
                currentTime = System
                    .currentTimeMillis();
              }
              break;

            case 11 :
              if (isKeyHeld2(true)) {
                comboSteps[i] = -Math.abs(comboSteps[i]);
                lastComboTime = System
                    .currentTimeMillis();
                currentTime = System
                    .currentTimeMillis();
              }
              break;

            case 12 :
              if (isKeyHeld8(true)) {
                comboSteps[i] = -Math.abs(comboSteps[i]);
                lastComboTime = System
                    .currentTimeMillis();
                currentTime = System
                    .currentTimeMillis();
              }
              break;
          }

          killed = false;
          break;

        }
      // All steps done: the combo ends
      if (killed)

        if (animationPending) {
          // A pending animation is cleared with the plain variant, so active and the selected slot
          // are left as they are.
          setComboSequence(-1, actorIndex);
        } else {
          setComboSequenceAndLock(-1, actorIndex);
        }
    }

    // This counts frames spent with a combo shown; the early return skips it otherwise.
    instanceOffset++;
  }

}
