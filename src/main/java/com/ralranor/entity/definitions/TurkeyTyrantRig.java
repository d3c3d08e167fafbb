package com.ralranor.entity.definitions;

import com.ralranor.content.SkinList;
import com.ralranor.graphics.animation.Animation;
import com.ralranor.graphics.animation.FrameReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Procedural animations for the Turkey Tyrant, built at runtime via
 * {@link FrameReader#createSynthetic} and posed part-by-part.
 *
 * <pre>
 *   skin 1 body, 2 fan, 3 neck, 4 head, 5 jaw, 6 wingL, 7 wingR, 8 legL, 9 legR,
 *        10 footL, 11 footR, 12 wattle
 *   slots 0 fan pivot  1 fan scale
 *     2..27: pivot + rotation pair per part  28 whole-model move x/y/z
 * </pre>
 *
 * <p>Motion is hierarchical: a part's rotation group includes everything it parents
 * (jaw+wattle ride the head/neck; feet ride the legs). The feather fan is scaled about
 * {@link #FAN_BASE}.
 */
public final class TurkeyTyrantRig {

    /** Animation ids. */
    public static final int ANIM_STAND = 30238;
    public static final int ANIM_WALK = 30239;
    public static final int ANIM_PECK = 30240;
    public static final int ANIM_SUMMON = 30241;
    public static final int ANIM_FLING = 30242;
    public static final int ANIM_FLINCH = 30243;
    public static final int ANIM_DEATH = 30244;

    private static final int FRAME_FILE = 4999;

    private static final int BODY = 1, FAN = 2, NECK = 3, HEAD = 4, JAW = 5;
    private static final int WING_L = 6, WING_R = 7;
    private static final int LEG_L = 8, LEG_R = 9, FOOT_L = 10, FOOT_R = 11;
    private static final int WATTLE = 12; // dangling wattle

    /** Model-space pivot points. */
    private static final int[] WATTLE_TOP = {0, -300, -182}; // hangs from the beak
    private static final int[] JAW_HINGE = {0, -405, -112};
    private static final int[] SKULL = {0, -430, -95}; // head tilts + swivels about here
    private static final int[] NECK_BASE = {0, -320, -55};
    private static final int[] SHOULDER_L = {-112, -335, 45}, SHOULDER_R = {112, -335, 45};
    private static final int[] FAN_BASE = {0, -190, 105};
    private static final int[] ANKLE_L = {-55, -66, 40}, ANKLE_R = {55, -66, 40};
    private static final int[] HIP_L = {-60, -128, 40}, HIP_R = {60, -128, 40};
    private static final int[] HIPS = {0, -130, 35};
    private static final int[] GROUND = {0, 0, 0};

    // frame pivot index, one per part
    private static final int P_WATTLE = 0, P_JAW = 1, P_HEAD = 2, P_NECK = 3;
    private static final int P_WING_L = 4, P_WING_R = 5, P_FAN = 6;
    private static final int P_FOOT_L = 7, P_FOOT_R = 8, P_LEG_L = 9, P_LEG_R = 10;
    private static final int P_BODY = 11, P_ALL = 12;
    private static final int PARTS = 13;

    /** Pivot points indexed by {@code P_*}: [x, y, z] in rig units. */
    private static final int[][] PIVOTS = {
            WATTLE_TOP, JAW_HINGE, SKULL, NECK_BASE, SHOULDER_L, SHOULDER_R, FAN_BASE,
            ANKLE_L, ANKLE_R, HIP_L, HIP_R, HIPS, GROUND
    };

    /** Skin groups rotated about each pivot, indexed by {@code P_*}; each includes the parts it parents. */
    private static final int[][] GROUPS = {
            {WATTLE}, {JAW, WATTLE}, {HEAD, JAW, WATTLE}, {NECK, HEAD, JAW, WATTLE},
            {WING_L}, {WING_R}, {FAN}, {FOOT_L}, {FOOT_R}, {LEG_L, FOOT_L}, {LEG_R, FOOT_R},
            {BODY, FAN, NECK, HEAD, JAW, WATTLE, WING_L, WING_R}, all()
    };

    // fan slots ahead of the part groups, so the fan is scaled in its rest pose; move slot after them
    private static final int S_FAN_PIVOT = 0, S_FAN_SCALE = 1, S_MOVE = 28, STEPS = 29;

    private static boolean registered;

    private TurkeyTyrantRig() {
    }

    public static synchronized void ensureRegistered() {
        if (registered || Animation.anims == null || FrameReader.animationlist == null) {
            return;
        }
        // This stays false when registration fails, so a later call retries. The null checks leave
        // registration for a time when both tables exist.
        registered = register();
    }

    private static int[] all() {
        return new int[]{BODY, FAN, NECK, HEAD, JAW, WING_L, WING_R, LEG_L, LEG_R, FOOT_L, FOOT_R, WATTLE};
    }

    private static SkinList skin() {
        int[] ops = new int[STEPS];
        int[][] groups = new int[STEPS][];
        for (int k = 0; k < PARTS; k++) {
            // Slot 2k+2 holds the pivot of part k and slot 2k+3 holds the rotation of its group, so
            // P_* index k maps onto slots 2k+2 and 2k+3. With 13 parts that fills slots 2..27
            // between the fan slots and the move slot at 28.
            ops[2 * k + 2] = 0; // pivot
            groups[2 * k + 2] = new int[0];
            ops[2 * k + 3] = 2; // rotation of the part's group
            // The copy keeps the SkinList from sharing the static GROUPS rows.
            groups[2 * k + 3] = GROUPS[k].clone();
        }
        ops[S_FAN_PIVOT] = 0; // pivot at the fan base
        groups[S_FAN_PIVOT] = new int[0];
        ops[S_FAN_SCALE] = 3; // scale of the feather fan
        groups[S_FAN_SCALE] = new int[]{FAN};
        ops[S_MOVE] = 1; // translation
        groups[S_MOVE] = all();
        return new SkinList(ops, groups);
    }

    /** Degrees to rig angle units (0..2047). */
    private static int units(double deg) {
        // Masking with 2047 wraps negative and out-of-range angles into 0..2047. For example, -90
        // degrees gives -512 & 2047 = 1536, and 360 degrees gives 2048 & 2047 = 0.
        return ((int) Math.round(deg * 2048.0 / 360.0)) & 2047;
    }

    /** Per-part target rotation (degrees) plus a fan scale and a body offset (rig units). */
    private static final class Pose {
        final double[] pitch = new double[PARTS], yaw = new double[PARTS], roll = new double[PARTS];
        double fanScale = 1.0, fanSpread = 1.0;
        double moveX, moveY, moveZ;

        /** Mirrored wing pose: right wing gets the values, left wing their negation. */
        Pose wings(double lift, double sweep) {
            roll[P_WING_R] = lift;
            roll[P_WING_L] = -lift;
            yaw[P_WING_R] = sweep;
            yaw[P_WING_L] = -sweep;
            return this;
        }

        FrameReader frame(SkinList skinList, int delay) {
            int[] labels = new int[STEPS];
            int[] xs = new int[STEPS], ys = new int[STEPS], zs = new int[STEPS];
            for (int i = 0; i < STEPS; i++) {
                labels[i] = i;
            }
            for (int k = 0; k < PARTS; k++) {
                // The pivot slots always carry the fixed model-space points, and only the rotation
                // slots vary from pose to pose.
                xs[2 * k + 2] = PIVOTS[k][0];
                ys[2 * k + 2] = PIVOTS[k][1];
                zs[2 * k + 2] = PIVOTS[k][2];
                xs[2 * k + 3] = units(pitch[k]);
                ys[2 * k + 3] = units(yaw[k]);
                zs[2 * k + 3] = units(roll[k]);
            }
            // scale slot uses 128 = 1.0: x spreads the fan, y scales it
            xs[S_FAN_PIVOT] = FAN_BASE[0];
            ys[S_FAN_PIVOT] = FAN_BASE[1];
            zs[S_FAN_PIVOT] = FAN_BASE[2];
            // A fanSpread of 1.18 gives round(128 * 1.18) = 151. z is held at 128, which leaves
            // the fan's depth unscaled.
            xs[S_FAN_SCALE] = (int) Math.round(128 * fanSpread);
            ys[S_FAN_SCALE] = (int) Math.round(128 * fanScale);
            zs[S_FAN_SCALE] = 128;
            // The offset is rounded to whole rig units, so moves smaller than half a unit vanish.
            xs[S_MOVE] = (int) Math.round(moveX);
            ys[S_MOVE] = (int) Math.round(moveY);
            zs[S_MOVE] = (int) Math.round(moveZ);
            return FrameReader.createSynthetic(skinList, labels, xs, ys, zs, delay);
        }
    }

    private static double ease(double t) {
        // The input is clamped to 0..1 first, so ramps hold at 0 before their window and at 1
        // after it. Smoothstep then gives 0.5 at t = 0.5 with zero slope at both ends.
        t = Math.max(0, Math.min(1, t));
        return t * t * (3 - 2 * t);
    }

    private static double ramp(double t, double a, double b) {
        // This rises from 0 at a to 1 at b. If a equals b the division yields an infinity or NaN.
        return ease((t - a) / (b - a));
    }

    private static double hump(double t, double a, double b, double c, double d) {
        // The curve rises over a..b, holds at 1, then falls over c..d. It assumes a <= b <= c <=
        // d.
        return ramp(t, a, b) * (1 - ramp(t, c, d));
    }

    /** Breathing + watchful idle baseline, ph in radians. */
    private static Pose idle(double ph) {
        Pose p = new Pose();
        p.pitch[P_NECK] = 4 * Math.sin(ph);
        p.pitch[P_HEAD] = 6 * Math.sin(ph + 0.6);               // watchful head bob
        p.yaw[P_HEAD] = 8 * Math.sin(ph * 0.5);                 // sweeps from the skull pivot
        // The gape never closes below 6 degrees, because only the positive half of the sine adds
        // to it, giving a range of 6..12.
        p.pitch[P_JAW] = 6 + 6 * Math.max(0, Math.sin(ph * 2)); // menacing beak-gape tapping
        p.pitch[P_WATTLE] = 8 * Math.sin(ph + 1.4);             // wattle dangles, lags the head
        p.roll[P_WATTLE] = 6 * Math.sin(ph * 0.5 + 0.8);
        p.pitch[P_FAN] = 3 * Math.sin(ph + 2);                  // feathers riffle gently
        p.roll[P_FAN] = 2 * Math.sin(ph * 0.5);
        p.wings(3 + 3 * Math.sin(ph + 1), 0);                   // proud spread
        p.pitch[P_BODY] = 1.5 * Math.sin(ph);
        // The flutter is a slow variation of ±2% around a spread of 1.0.
        p.fanSpread = 1 + 0.02 * Math.sin(ph + 2); // feathers flutter
        return p;
    }

    private static boolean register() {
        SkinList sl = skin();
        List<FrameReader> all = new ArrayList<>();

        // ---- STAND — the menace-held stance ----
        List<FrameReader> stand = new ArrayList<>();
        int ns = 48;
        for (int i = 0; i < ns; i++) {
            // Dividing by ns rather than ns - 1 keeps the frame at t = 1 out of the clip, so the
            // loop joins back to frame 0 without a repeated pose.
            double t = (double) i / ns;
            // A whole number of cycles, here two, keeps the loop seamless.
            double ph = t * Math.PI * 2 * 2; // two calm cycles
            Pose p = idle(ph);
            // a periodic menace flare-up — jaw gapes, head swivels, wattle swings
            double gob = hump(t, 0.55, 0.62, 0.82, 0.90);
            // The flare-up falls to zero before t = 0.90, so the looped frames carry no trace of
            // it at the wrap.
            p.pitch[P_JAW] += gob * (14 + 10 * Math.sin(t * Math.PI * 2 * 14));
            p.yaw[P_HEAD] += gob * 10 * Math.sin(t * Math.PI * 2 * 7);
            p.pitch[P_NECK] -= gob * 10; // neck cocks up, watching
            p.roll[P_WATTLE] += gob * 18 * Math.sin(t * Math.PI * 2 * 7 + 1); // wattle swings wild
            p.fanSpread += gob * 0.05;
            stand.add(p.frame(sl, 3));
        }

        // ---- WALK — rolling gait with a forward lean ----
        List<FrameReader> walk = new ArrayList<>();
        int nw = 30;
        for (int i = 0; i < nw; i++) {
            // The phase steps through exactly one stride over nw frames, and i / nw never reaches
            // 2π, so the loop joins cleanly. Passing ph * 2 to idle keeps whole idle cycles per
            // stride.
            double ph = Math.PI * 2 * i / nw;
            Pose p = idle(ph * 2); // the beak keeps tapping while it walks
            double s = Math.sin(ph), c = Math.cos(ph);
            p.pitch[P_LEG_L] = 26 * s;
            p.pitch[P_LEG_R] = -26 * s;
            // Each heel lifts only during its half of the cosine, and the two feet never lift at
            // once.
            p.pitch[P_FOOT_L] = Math.max(0, c) * 30;   // heel lifts at the top of the stride
            p.pitch[P_FOOT_R] = Math.max(0, -c) * 30;
            p.roll[P_BODY] = 7 * s;                    // waddle
            p.yaw[P_BODY] = 5 * s;
            p.pitch[P_BODY] = 4 + 2 * Math.cos(2 * ph); // forward lean + bob
            p.pitch[P_NECK] = 10 * Math.sin(2 * ph) + 6; // neck bobs fore and back with the gait
            p.pitch[P_HEAD] = -8 * Math.sin(2 * ph);      // head counter-bobs to stay watchful
            p.roll[P_FAN] = -5 * s;                    // feathers riffle with the gait
            p.wings(8 + 6 * Math.sin(2 * ph + 1), 4 * s);
            // Taking abs gives a dip at both footfalls, at ph = 0 and at π, which is two dips per
            // stride.
            p.moveY = -10 * Math.abs(Math.cos(ph));     // foot-fall dip
            p.pitch[P_WATTLE] = -12 * Math.sin(2 * ph + 0.8);
            walk.add(p.frame(sl, 2));
        }

        // ---- PECK — head-SMASH: rear up, then drive the beak HEAVILY down, then recover ----
        List<FrameReader> peck = new ArrayList<>();
        int np = 22;
        for (int i = 0; i < np; i++) {
            // One-shot clips divide by n - 1 so the final frame lands exactly at t = 1 and the
            // motion finishes in its rest pose.
            double t = (double) i / (np - 1);
            Pose p = idle(t * Math.PI * 2);
            double rear = hump(t, 0.0, 0.35, 0.45, 0.55); // harsh rear-up
            double strike = hump(t, 0.45, 0.58, 0.75, 1.0); // hard smash down
            p.pitch[P_BODY] = -12 * rear + 22 * strike;   // rears back, LUNGES the body on the strike
            p.pitch[P_NECK] = -20 * rear + 34 * strike;   // neck cocks back, then drives forward
            p.pitch[P_HEAD] = -14 * rear + 18 * strike;
            // The beak-gape hump closes by t = 0.62, which is before the strike peaks, so the beak
            // is shut on impact.
            p.pitch[P_JAW] = 6 + 34 * rear + 30 * hump(t, 0.4, 0.5, 0.55, 0.62); // gapes, then CLAMPS shut
            p.wings(6 + 30 * rear + 12 * strike, -10 * rear); // wings flare high, then drive in
            p.fanSpread = 1 + 0.1 * rear;
            p.pitch[P_FAN] = 8 * rear; // feathers ruffle on the rear
            // The chained assignment gives both legs the same pitch here, unlike the opposed swing
            // in the walk.
            p.pitch[P_LEG_L] = p.pitch[P_LEG_R] = 10 * strike; // leg shift on the slam
            p.moveZ = -30 * strike;
            p.pitch[P_WATTLE] = -30 * strike + 20 * rear;
            peck.add(p.frame(sl, 3));
        }

        // ---- SUMMON — wings spread, shaking battle cry, then a strutting spin ----
        List<FrameReader> summon = new ArrayList<>();
        int nm = 60;
        for (int i = 0; i < nm; i++) {
            double t = (double) i / (nm - 1);
            Pose p = idle(t * Math.PI * 4);
            double up = hump(t, 0.0, 0.2, 0.85, 1.0); // spread wide, hold, close
            double shout = hump(t, 0.15, 0.25, 0.5, 0.60); // head thrown back, beak to the sky
            double spin = hump(t, 0.45, 0.6, 0.85, 1.0);
            double shake = Math.sin(t * Math.PI * 2 * 12); // fast tremble while calling
            p.wings(10 + 70 * up + 10 * spin * Math.sin(t * Math.PI * 2 * 4),
                    15 * up);
            p.pitch[P_FAN] = 18 * up;                     // RUFFLE the whole feather cap
            p.fanSpread = 1 + 0.18 * up;                  // the fan SWELLS and spreads out
            p.fanScale = 1 + 0.08 * up;                   // and grows into a battle-cry display
            p.pitch[P_NECK] = -26 * shout + 10 * spin;    // neck dives back, then thrown forward on the spin
            p.pitch[P_HEAD] = -30 * shout;                // head up, beak at the sky
            p.yaw[P_HEAD] = 12 * shout * shake;           // head shakes side to side
            p.pitch[P_JAW] = 10 + 38 * shout + 10 * shout * shake; // jaw HAMMERS open and shut
            p.roll[P_WATTLE] = 25 * shout * shake;        // wattle flaps violently in the call
            p.pitch[P_BODY] = -10 * shout + 6 * spin;     // heaved skyward, then leans into the strut
            p.yaw[P_BODY] = 22 * spin * Math.sin(t * Math.PI * 2 * 3);
            p.roll[P_BODY] = 6 * spin * Math.cos(t * Math.PI * 2 * 3);
            p.moveY = -18 * shout;
            summon.add(p.frame(sl, 3));
        }

        // ---- FLING — hurl with a wing: wind back, then snap it out ----
        List<FrameReader> fling = new ArrayList<>();
        int nf = 24;
        for (int i = 0; i < nf; i++) {
            double t = (double) i / (nf - 1);
            Pose p = idle(t * Math.PI * 2);
            double wind = hump(t, 0.0, 0.35, 0.42, 0.5);    // draw the wing back
            double whip = hump(t, 0.42, 0.55, 0.7, 1.0);   // VIOLENT whip forward
            // These lines overwrite the right-wing roll and yaw from idle, and the left-wing roll
            // as well. The idle flutter on the left-wing yaw is left as it was.
            p.roll[P_WING_R] = 10 + 30 * wind + 75 * whip;  // wing snaps out to the side
            p.yaw[P_WING_R] = -40 * wind + 55 * whip;       // and sweeps FORWARD through it
            p.roll[P_WING_L] = -(8 + 20 * whip);            // off wing braces the throw
            p.pitch[P_BODY] = -6 * wind + 8 * whip;         // body coils back, then lunges
            p.yaw[P_BODY] = 14 * wind - 18 * whip;
            p.pitch[P_NECK] = -14 * wind + 12 * whip;       // neck cocks back, drives the throw forward
            p.pitch[P_HEAD] = -18 * whip;                   // head snaps up
            p.pitch[P_JAW] = 8 + 30 * whip;                 // yells on the release
            p.fanSpread = 1 + 0.08 * whip;
            p.pitch[P_WATTLE] = 20 * wind - 25 * whip;
            fling.add(p.frame(sl, 3));
        }

        // ---- FLINCH — recoil, hunker, recover ----
        List<FrameReader> flinch = new ArrayList<>();
        int nb = 12;
        for (int i = 0; i < nb; i++) {
            double t = (double) i / (nb - 1);
            // The idle phase is fixed at 0 so the flinch does not depend on the idle cycle. Only
            // the hit curve moves the pose.
            Pose p = idle(0);
            double h = hump(t, 0.0, 0.25, 0.5, 1.0);
            p.pitch[P_BODY] = -10 * h; // RECOIL backward
            p.pitch[P_NECK] = -18 * h; // neck snaps back
            p.pitch[P_HEAD] = 20 * h;  // head throws back
            p.pitch[P_JAW] = 6 + 20 * h; // yelps open at the hit
            p.wings(-6 * h, 20 * h);   // wings jerk in, protecting the body
            p.pitch[P_FAN] = 12 * h;   // feathers ruffle on the hit
            p.fanSpread = 1 + 0.08 * h;
            p.moveZ = 24 * h; // recoil
            p.pitch[P_WATTLE] = 25 * h;
            flinch.add(p.frame(sl, 3));
        }

        // ---- DEATH — stagger, a few weak flaps, then topple onto its side ----
        List<FrameReader> death = new ArrayList<>();
        int nd = 40;
        for (int i = 0; i < nd; i++) {
            double t = (double) i / (nd - 1);
            Pose p = idle(t * Math.PI * 2 * 0.5);
            double stagger = hump(t, 0.0, 0.15, 0.30, 0.40); // stagger hard on the killing blow
            double flap = hump(t, 0.15, 0.25, 0.30, 0.45);  // WEAK wing-beats, then give out
            // This ramp never comes back down, so the body stays fallen at t = 1 and the last
            // frame is the resting corpse.
            double fall = ramp(t, 0.35, 0.80);              // toppling over, falls HARD
            double quiver = hump(t, 0.80, 0.86, 0.90, 1.0); // one last bounce on landing
            p.yaw[P_BODY] = 18 * stagger;
            p.pitch[P_BODY] = -14 * stagger;
            p.wings(10 + 60 * flap - 10 * fall, 0);         // weak flaps, then sprawl limp
            p.pitch[P_NECK] = -20 * stagger + 30 * fall;  // head snaps limp
            p.pitch[P_HEAD] = 25 * fall;
            p.roll[P_HEAD] = -30 * fall;
            p.pitch[P_JAW] = 10 + 30 * stagger + 25 * fall; // mouth slams open as it dies
            p.fanSpread = 1 - 0.30 * fall;                   // deflate, feathers collapse
            p.pitch[P_FAN] = -20 * fall;
            p.pitch[P_LEG_L] = -35 * fall; // buckle and sprawl out
            p.pitch[P_LEG_R] = -20 * fall;
            p.pitch[P_FOOT_L] = p.pitch[P_FOOT_R] = 40 * fall; // feet rake
            // The roll goes into the P_ALL group about the GROUND pivot, so the whole model
            // topples about its feet. The roll reaches 82 degrees, less the landing quiver.
            p.roll[P_ALL] = 82 * fall - 6 * quiver;         // whole body rolls onto its side
            p.moveX = 0;
            p.moveY = -12 * quiver;                          // small landing shudder
            p.roll[P_WATTLE] = -40 * fall;
            death.add(p.frame(sl, 3));
        }

        int[] st = clip(all, stand);
        int[] wa = clip(all, walk);
        int[] pe = clip(all, peck);
        int[] su = clip(all, summon);
        int[] fl = clip(all, fling);
        int[] bl = clip(all, flinch);
        int[] de = clip(all, death);

        // All seven clips must be cut from the shared list first, because the list is registered
        // once under FRAME_FILE and the ids made by clip are positions in that list.
        if (!FrameReader.registerSynthetic(FRAME_FILE, all.toArray(new FrameReader[0]))) {
            return false;
        }
        // The non-short-circuit & makes every animation try to register even after one fails, and
        // the result is true only if all of them succeed.
        return Animation.registerCustom(ANIM_STAND, st, delays(st.length, 3), -1, 5)
                & Animation.registerCustom(ANIM_WALK, wa, delays(wa.length, 2), -1, 5)
                & Animation.registerCustom(ANIM_PECK, pe, delays(pe.length, 3), -1, 6)
                & Animation.registerCustom(ANIM_SUMMON, su, delays(su.length, 3), -1, 8)
                & Animation.registerCustom(ANIM_FLING, fl, delays(fl.length, 3), -1, 6)
                & Animation.registerCustom(ANIM_FLINCH, bl, delays(bl.length, 3), -1, 4)
                & Animation.registerCustom(ANIM_DEATH, de, delays(de.length, 3), -1, 10);
    }

    private static int[] clip(List<FrameReader> all, List<FrameReader> frames) {
        int[] ids = new int[frames.size()];
        for (int i = 0; i < ids.length; i++) {
            // Frame ids pack the frame file in the high 16 bits and the frame's position in the
            // shared list in the low 16 bits, so the id must be taken before the add. The first
            // stand frame is (4999 << 16) | 0 and the first walk frame is (4999 << 16) | 48.
            ids[i] = (FRAME_FILE << 16) | all.size();
            all.add(frames.get(i));
        }
        return ids;
    }

    private static int[] delays(int length, int value) {
        int[] delays = new int[length];
        Arrays.fill(delays, value);
        return delays;
    }
}
