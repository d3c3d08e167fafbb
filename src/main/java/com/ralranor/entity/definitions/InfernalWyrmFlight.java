package com.ralranor.entity.definitions;

import com.ralranor.content.SkinList;
import com.ralranor.graphics.animation.Animation;
import com.ralranor.graphics.animation.FrameReader;

import static java.lang.Math.PI;
import static java.lang.Math.cos;
import static java.lang.Math.sin;

/**
 * Synthetic flight animations for the infernal wyrm: hover, fly and breath.
 *
 * <p>All frames are built in code from one skin list of 29 steps. Each body part gets a pivot step
 * followed by a rotation step about that pivot, and a final step translates the whole body up by the
 * pose's lift.
 */
public final class InfernalWyrmFlight {
   public static final int ANIM_HOVER = 30230;
   public static final int ANIM_FLY = 30231;
   public static final int ANIM_BREATH = 30232;
   public static final int MODEL = 140440;
   /**
    * the wyrm's tail emitters.
    */
   public static final int[] TAIL_EMITTERS = {69, 85, 551, 611, 650, 654, 657, 658, 659, 663};

   private static final int FRAME_FILE = 4997;

   // vertex-label groups moved by each part's rotation step
   private static final int[] OUTER_R = {22};       // right outer wing
   private static final int[] OUTER_L = {23};       // left outer wing
   private static final int[] WING_R = {20, 22};    // right wing
   private static final int[] WING_L = {21, 23};    // left wing
   private static final int[] HEAD = {30};          // head
   private static final int[] TAIL = {40, 41, 42};  // whole tail
   private static final int[] TAIL_MID = {41, 42};  // tail from the middle
   private static final int[] TAIL_TIP = {42};      // tail tip
   private static final int[] BODY = new int[1];    // body core
   private static final int[] PAW_F = {52};         // front paw
   private static final int[] FOREARM = {54, 52};   // forearm + its paw
   private static final int[] FOOT_B = {53};        // hind foot
   private static final int[] LEG_F = {50, 54, 52}; // front leg
   private static final int[] LEG_B = {51, 53};     // back leg
   private static final int[] ELBOW_R = {100, -48, -28};
   private static final int[] ELBOW_L = {-100, -48, -28};
   private static final int[] SHOULDER_R = {32, -44, -17}; // wing-root pivot
   private static final int[] SHOULDER_L = {-32, -44, -17};
   private static final int[] HIP_F = {0, -50, -22};
   private static final int[] ELBOW_F = {0, -32, -16};
   private static final int[] HIP_B = {0, -30, 12};
   private static final int[] WRIST = {0, -16, -20};
   private static final int[] ANKLE = {0, -14, 30};
   private static final int[] TAIL_ROOT = {0, -41, 34};
   private static final int[] TAIL_KNEE = {-2, -12, 89};
   private static final int[] TAIL_END = {-13, -5, 132};
   private static final int[] NECK = {0, -72, -8};
   private static final int[] CENTRE = {0, -60, 10}; // body pitch pivot

   /** the pivot of each part, in the skin's part order. */
   private static final int[][] PIVOTS;
   private static final double LIFT = 85.0;

   // part indices into the skin's group order
   private static final int P_OUTER_R = 0;
   private static final int P_OUTER_L = 1;
   private static final int P_WING_R = 2;
   private static final int P_WING_L = 3;
   private static final int P_PAW = 4;
   private static final int P_FOOT = 5;
   private static final int P_FOREARM = 6;
   private static final int P_LEG_F = 7;
   private static final int P_LEG_B = 8;
   private static final int P_TAIL_TIP = 9;
   private static final int P_TAIL_MID = 10;
   private static final int P_TAIL = 11;
   private static final int P_HEAD = 12;
   private static final int P_BODY = 13;
   private static final int PARTS = 14;
   private static final int STEPS = 2 * PARTS + 1;

   static {
      // The order matches the P_ indices: PIVOTS[k] is the pivot written to step 2k.
      PIVOTS = new int[][]{ELBOW_R, ELBOW_L, SHOULDER_R, SHOULDER_L, WRIST, ANKLE, ELBOW_F, HIP_F, HIP_B, TAIL_END, TAIL_KNEE, TAIL_ROOT, NECK, CENTRE};
   }

   private static final int SWEEP_SIGN = -1;
   private static final int TWIST_SIGN = -1;
   /**
    * This evaluates to -62 degrees.
    */
   private static final double UPRIGHT = 360 - 62 - 360;  /* default body pitch while hovering */
   private static final double UPRIGHT_LIFT = 175;

   private InfernalWyrmFlight() {
   }

   private static boolean registered;

   /**
    * registers the synthetic frames + anims once the engine tables exist (safe to call repeatedly).
    */
   public static synchronized void ensureRegistered() {
      if (!registered && Animation.anims != null && FrameReader.animationlist != null) {
         // registered is only set on success, so a failed attempt is retried on the next call.
         registered = register();
      }
   }

   private static int[] all() {
      // The sum must match the arrays in the loop below. It gives 2+2+1+3+3+2+1 = 14 labels, and
      // BODY contributes label 0.
      int n = WING_R.length + WING_L.length + HEAD.length + TAIL.length + LEG_F.length + LEG_B.length + BODY.length;
      int[] out = new int[n];
      int i = 0;
      for(int[] part : new int[][] {WING_R, WING_L, HEAD, TAIL, LEG_F, LEG_B, BODY})
         for(int v : part)
            out[i++] = v;

      return out;
   }

   /**
    * the skin list: for each part a pivot step (even) and a rotation step (odd), then one translation
    * step over the whole body.
    */
   private static SkinList skin() {
      // The order must match the P_ indices and PIVOTS, because part k uses g[k] and PIVOTS[k].
      int[][] g = {OUTER_R, OUTER_L, WING_R, WING_L, PAW_F, FOOT_B, FOREARM, LEG_F, LEG_B, TAIL_TIP, TAIL_MID, TAIL, HEAD, all()};
      int[] m = new int[STEPS];
      int[][] gi = new int[STEPS][];
      for(int k = 0; k < PARTS; ++k) {
         m[2 * k] = 0;            // pivot step, no vertices
         gi[2 * k] = new int[0];
         m[2 * k + 1] = 2;
         // The clone keeps the skin from sharing the static label arrays.
         gi[2 * k + 1] = g[k].clone();
      }

      m[2 * PARTS] = 1;            // translate the whole body
      gi[2 * PARTS] = all();
      return new SkinList(m, gi);
   }

   /**
    * degrees to engine angle units (2048 = one revolution).
    */
   private static int angle(double deg) {
      // The mask wraps negatives into 0..2047. For example, -30 degrees gives round(-170.67) =
      // -171, which masks to 1877.
      return (int)Math.round(deg * 2048 / 360) & 2047;
   }

   private static final class Pose {
      double wing;   // wing angle
      double outer;  // outer wing angle

      double sweep;  // wing sweep
      double twist;  // wing twist
      double legF;
      double elbow;
      double pawF;
      double legB;
      double footB;
      double head;
      double body;
      double lift;

      double[] tail = {0, 0, 0};
      {
         lift = LIFT;
      }

      FrameReader frame(SkinList sl, int delay) {
         // STEPS is the length of the skin list, so step i of the frame drives step i of the skin.
         int[] lab = new int[STEPS];
         int[] x = new int[STEPS];
         int[] y = new int[STEPS];
         int[] z = new int[STEPS];
         for(int i = 0; i < STEPS; ++i)
            lab[i] = i;

         // even steps: each part's pivot
         for(int k = 0; k < PARTS; ++k) {
            x[2 * k] = PIVOTS[k][0];
            y[2 * k] = PIVOTS[k][1];
            z[2 * k] = PIVOTS[k][2];
         }

         // Odd index 2k+1 is the rotation step of part k, so 1 is P_OUTER_R, 5 is P_WING_R, 27 is
         // P_BODY; these indices must follow the P_ constants.
         z[1] = angle(outer);
         z[3] = angle(-outer);  // outer wings mirror each other
         z[5] = angle(wing);
         z[7] = angle(-wing);  // wings mirror each other
         x[5] = angle(-1 * twist);
         x[7] = angle(-1 * twist);  // both wings twist the same way
         y[5] = angle(-1 * sweep);
         y[7] = angle(1 * sweep);  // and sweep in mirrored angles

         x[9] = angle(pawF);
         x[11] = angle(footB);
         x[13] = angle(elbow);
         x[15] = angle(legF);
         x[17] = angle(legB);
         // tail[2] is the largest wave term and drives the whole-tail step; tail[0] drives the
         // tip.
         y[19] = angle(tail[2]);
         y[21] = angle(tail[1]);
         y[23] = angle(tail[0]);
         x[25] = angle(head);
         x[27] = angle(body);
         // last step: raise the whole body by the lift
         y[2 * PARTS] = (int)Math.round(-lift);
         return FrameReader.createSynthetic(sl, lab, x, y, z, delay);
      }
   }

   /**
    * a staggered tail S-wave, amplitude-scaled.
    */
   private static double[] wave(double ph, double a) {
      // Each segment lags the previous one by 0.9 rad, and amplitude grows toward the tip. For a =
      // 1 the segments reach 12, 18 and 24 degrees.
      return new double[]{12 * a * sin(ph), 18 * a * sin(ph - 0.9), 24 * a * sin(ph - 1.8)};
   }

   private static int[] clip(java.util.List<FrameReader> all, java.util.List<FrameReader> frames) {
      int[] ids = new int[frames.size()];
      for(int i = 0; i < ids.length; ++i) {
         // The frame id packs the file into the high half and the running index into the low half;
         // Because all keeps growing across calls, hover gets
         // indices 0-19, fly 20-33 and breath 34-57, so the clips must be built in this order and
         // before registerSynthetic.
         ids[i] = (FRAME_FILE << 16) | all.size();
         all.add(frames.get(i));
      }

      return ids;
   }

   private static int[] delays(int n, int d) {
      int[] a = new int[n];
      java.util.Arrays.fill(a, d);
      return a;
   }

   private static double prop(String k, double d) {
      // A system property that is not a number throws NumberFormatException, which escapes
      // ensureRegistered.
      return Double.parseDouble(System.getProperty(k, Double.toString(d)));
   }

   private static boolean register() {
      SkinList sl = skin();
      java.util.List<FrameReader> all = new java.util.ArrayList<>();
      // HOVER: tunable through -DwyrmWing -DwyrmWingAmp -DwyrmSweepDeg -DwyrmLegF -DwyrmElbow -DwyrmLegB
      // -DwyrmUp -DwyrmLift.
      java.util.List<FrameReader> hover = new java.util.ArrayList<>();
      final int NH = 20;
      double wingMid = prop("wyrmWing", 10);
      double wingAmp = prop("wyrmWingAmp", 34);
      double sweep = prop("wyrmSweepDeg", 20);
      double legF = prop("wyrmLegF", 55);
      double elbow = prop("wyrmElbow", -30);
      double legB = prop("wyrmLegB", 50);
      for(int i = 0; i < NH; ++i) {
         // The phase stops short of 2*PI, so frame NH-1 leads smoothly back into frame 0 when the
         // clip loops.
         double ph = 2 * PI * i / NH;
         Pose p = new Pose();
         p.wing = wingMid + wingAmp * cos(ph);
         p.outer = 4 + 20 * cos(ph - 0.9);
         p.sweep = sweep + 6 * sin(ph);
         p.legF = legF + 12 * sin(ph + 1.2);
         p.elbow = elbow + 12 * sin(ph + 2.0);
         p.pawF = 25 + 12 * sin(ph + 2.6);
         p.legB = legB + 8 * sin(ph + 0.4);
         p.footB = 30 + 8 * sin(ph + 1.0);
         p.tail = wave(ph, 0.7);
         p.head = 48 + 4 * sin(ph + 1.0);
         // The properties are read again for every frame, so each hover frame uses the value
         // current at that moment.
         p.body = prop("wyrmUp", UPRIGHT) + 3 * sin(ph);
         p.lift = prop("wyrmLift", UPRIGHT_LIFT) + 10 * sin(ph);
         hover.add(p.frame(sl, 2));
      }

      // FLY: a wing-beat cycle with the legs and tail trailing
      java.util.List<FrameReader> fly = new java.util.ArrayList<>();
      final int NF = 14;
      for(int i = 0; i < NF; ++i) {
         double ph = 2 * PI * i / NF;
         Pose p = new Pose();
         p.wing = 8 + 34 * cos(ph);
         p.outer = 2 + 20 * cos(ph - 0.9);
         p.legF = 22 + 10 * sin(ph + 1.2);
         p.elbow = 20 + 8 * sin(ph + 1.8);
         p.pawF = 45 + 10 * sin(ph + 2.0);
         p.legB = 38 + 8 * sin(ph + 0.4);
         p.footB = 52 + 6 * sin(ph + 1.0);
         p.tail = wave(ph, 1.2);          // a streaming, whipping tail
         p.head = 2;                      // a steady, level head
         p.body = 2;                      // a slight pitch
         p.lift = LIFT + 6 * sin(ph);     // the torso bobs ±6 per beat
         fly.add(p.frame(sl, 2));
      }

      // BREATH: rear up, then lunge forward
      java.util.List<FrameReader> breath = new java.util.ArrayList<>();
      final int NB = 24;
      for(int i = 0; i < NB; ++i) {
         // t runs from 0 to exactly 1 over the 24 frames, and the shaping below depends on that
         // range.
         double t = (double)i / (NB - 1);
         // Dividing by 12 instead of NB gives two flap cycles over the breath clip.
         double ph = 2 * PI * i / 12;
         // rear peaks at 1 when t = 0.5 and returns to 0 at t = 1.
         double rear = t < 0.5 ? sin(t / 0.5 * PI / 2) : cos((t - 0.5) / 0.5 * PI / 2);  // 0->1->0
         // lunge is zero until t = 0.55, peaks near t = 0.775, and ends at 0.
         double lunge = t < 0.55 ? 0 : sin((t - 0.55) / 0.45 * PI);                      // 0->1->0
         Pose p = new Pose();
         p.wing = 10 + 30 * cos(ph);      // a slow baseline flap underneath the rear-up/lunge
         p.outer = 4 + 16 * cos(ph - 0.9);
         p.legF = -34 - 22 * rear + 20 * lunge;
         p.elbow = -10 - 20 * rear + 15 * lunge;
         p.pawF = 34 - 24 * rear + 20 * lunge;
         p.legB = 18 + 6 * sin(ph);
         p.footB = 38 + 8 * sin(ph + 1.0);
         p.tail = wave(ph, 0.8);
         p.head = -28 * rear + 34 * lunge;
         p.body = -12 - 10 * rear + 18 * lunge;  // body pitches with the rear and the lunge
         p.lift = LIFT + 10 * rear;       // the torso rises as the wyrm rears
         // A delay of 3 must match the delays passed for ANIM_BREATH at registration.
         breath.add(p.frame(sl, 3));
      }

      int[] hoverIds = clip(all, hover);
      int[] flyIds = clip(all, fly);
      int[] breathIds = clip(all, breath);
      if(!FrameReader.registerSynthetic(FRAME_FILE, all.toArray(new FrameReader[0])))
         return false;

      // The non-short-circuit & makes all three animations register even if an earlier one fails;
      // the result is true only if all three succeed.
      return (Animation.registerCustom(ANIM_HOVER, hoverIds, delays(hoverIds.length, 2), -1, 5) & Animation.registerCustom(ANIM_FLY, flyIds, delays(flyIds.length, 2), -1, 5) & Animation.registerCustom(ANIM_BREATH, breathIds, delays(breathIds.length, 3), -1, 6));
   }
}
