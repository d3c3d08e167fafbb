package com.ralranor.client;

import com.ralranor.graphics.DrawingArea;
import com.ralranor.graphics.sprite.ChatIcons;
import com.ralranor.graphics.sprite.Sprite;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class AlertHandler {

    public static final int WIDTH = 264;
    public static final int HEIGHT = 44;
    private static final int MAX_CARDS = 4;
    private static final int TEXT_X = 36;      // left padding + event icon + gap
    private static final int CLOSE_W = 16;     // the X is the right click target

    // Motion: a fresh card slides up this many px over this many ms. Drawn only -- the
    // hitbox stays at rest, so clicking mid-animation still hits the same pixels.
    private static final int SLIDE_MS = 140;
    private static final int SLIDE_PX = 7;

    private static final int BODY = 0x14110D;
    private static final int EDGE = 0x4D4436;
    private static final int EDGE_HOVER = 0x8A7A58;
    private static final int RED = 0xE0523F;
    private static final int GREEN = 0x76C653;
    private static final int GOLD = 0xE6B94F;
    private static final int TEXT = 0xECE4D2;
    private static final int HINT = 0xFFD060;
    private static final int CLOSE = 0xA89C84;

    private final Client client;
    private final Deque<Alert> cards = new ArrayDeque<>(); // newest at the front
    private long lastTick;
    private long shownSince;
    private Alert shown; // the card currently animating in (by identity)

    public AlertHandler(Client client) {
        this.client = client;
    }

    public void add(Alert alert) {
        // Only boss and ended cards carry a word, so plain cards never replace each other.
        if (alert.word != null) cards.removeIf(c -> alert.word.equals(c.word)); // same boss replaces
        cards.addFirst(alert);
        while (cards.size() > MAX_CARDS) cards.removeLast();
    }

    public void clear() {
        cards.clear();
        shown = null;
    }

    /** Drop the visible card without acting on it, then step up to the next/older one. */
    public void close() {
        cards.pollFirst();
    }

    public boolean showing() {
        return !cards.isEmpty();
    }

    public Alert current() {
        return cards.peekFirst();
    }

    private int x() {
        return OverlayLayout.alertX();
    }

    private int y() {
        return OverlayLayout.alertY();
    }

    /** Mouse coordinates are shifted by 4 px in fixed mode; resizable needs no offset. */
    private static int mouseOffset() {
        // Client.clientSize 0 is fixed mode here, matching the shift applied in hovered and
        // overClose.
        return Client.clientSize == 0 ? 4 : 0;
    }

    private boolean hovered(int mouseX, int mouseY) {
        mouseX -= mouseOffset();
        mouseY -= mouseOffset();
        return mouseX >= x() && mouseX < x() + WIDTH && mouseY >= y() && mouseY < y() + HEIGHT;
    }

    /** True when a mouse press should act on the card (teleport / close) instead of the game. */
    public boolean canClick(int mouseX, int mouseY) {
        return showing() && !OverlayLayout.isFolded(OverlayLayout.ALERT_WIDGET)
            && !OverlayLayout.isEditing() && !coveredByInterface() && hovered(mouseX, mouseY);
    }

    public boolean overClose(int mouseX, int mouseY) {
        mouseX -= mouseOffset();
        mouseY -= mouseOffset();
        // Only checks right of the close column and above its bottom edge; callers pair it with a
        // hovered test so the card bounds still apply.
        return mouseX >= x() + WIDTH - CLOSE_W && mouseY < y() + CLOSE_W;
    }

    /** Send the teleport command for the current boss card, then retire it. */
    public void teleport() {
        Alert alert = current();
        if (alert != null && alert.kind == Alert.Kind.BOSS) {
            client.sendCustomRequest("[Component=Alert-Go;Name=" + alert.word + "]");
            // Removes the card only for a boss card; plain and ended cards stay until closed or
            // expired.
            cards.removeFirst();
        }
    }

    /** An open RS interface overlaps the card (in fixed mode any open interface counts). */
    private boolean coveredByInterface() {
        if (Client.openInterfaceID == -1) return false;
        // In fixed mode every open interface counts as covering, so no overlap test is needed.
        if (Client.clientSize == 0) return true;
        int ix = Client.interfaceX(), iy = Client.interfaceY();
        // Overlap test against the interface rectangle, taken as 512 by 334 px from its top-left.
        return x() < ix + Client.VIEW_WIDTH && x() + WIDTH > ix && y() < iy + Client.VIEW_HEIGHT && y() + HEIGHT > iy;
    }

    private void tick(long now, boolean covered, boolean hovered) {
        // The first tick advances nothing, and a gap is capped at one second, so a stalled frame
        // drains at most 1000 ms from each card.
        int dt = lastTick == 0 ? 0 : (int) Math.min(now - lastTick, 1000);
        lastTick = now;
        // lastTick still advances while covered, so time spent under an interface is never charged
        // afterwards.
        if (covered) return; // covered cards aren't being read
        Alert front = cards.peekFirst();
        for (Alert a : cards) {
            if (a == front && hovered) continue; // the card under the cursor pauses
            a.remainingMs -= dt;
        }
        // Expired cards are removed anywhere in the deque, not just at the front.
        cards.removeIf(a -> a.remainingMs <= 0);
    }

    /** Advances the timers and draws only the newest card. */
    public void draw(boolean menuOpen) {
        long now = System.currentTimeMillis();
        boolean folded = OverlayLayout.isFolded(OverlayLayout.ALERT_WIDGET);
        boolean covered = coveredByInterface();
        boolean hovered = !menuOpen && !folded && !OverlayLayout.isEditing() && !covered
            && hovered(client.mouseX, client.mouseY);
        tick(now, covered, hovered);
        Alert front = cards.peekFirst();
        // Compared by identity, so a replacement card for the same boss restarts the slide even if
        // its text is equal.
        if (front != shown) { // newest card became current -- restart its slide
            shown = front;
            shownSince = now;
        }
        // The front card is tracked before the early return, so a card that first appears while
        // folded or covered does not slide when revealed.
        if (front == null || folded || covered) return;
        // Offset falls linearly from 7 px to 0 over 140 ms, e.g. 70 ms in gives 7 - 3 = 4 px; it
        // is clamped at 0 afterwards.
        int slide = Math.max(0, SLIDE_PX - (int) ((now - shownSince) * SLIDE_PX / SLIDE_MS));
        drawCard(front, x(), y() - slide, hovered);
    }

    private static int accent(Alert alert) {
        return alert.kind == Alert.Kind.BOSS ? RED : alert.kind == Alert.Kind.ENDED ? GREEN : GOLD;
    }

    private static String icon(Alert alert) {
        return alert.kind == Alert.Kind.BOSS ? "alert_boss"
            : alert.kind == Alert.Kind.ENDED ? "alert_slain" : "alert_bell";
    }

    private void drawCard(Alert alert, int x, int y, boolean hovered) {
        int accent = accent(alert);
        DrawingArea.drawTransparentBox(x, y, WIDTH, HEIGHT, BODY, hovered ? 240 : 215);
        int edge = hovered ? EDGE_HOVER : EDGE; // hover is the "click me" cue
        DrawingArea.drawPixels(1, y, x, edge, WIDTH);
        DrawingArea.drawPixels(1, y + HEIGHT - 1, x, edge, WIDTH);
        DrawingArea.drawPixels(HEIGHT, y, x + WIDTH - 1, edge, 1);
        DrawingArea.drawPixels(HEIGHT, y, x, accent, 3); // accent stripe on the left edge
        Sprite icon = ChatIcons.overlayIcon(icon(alert));
        if (icon != null) {
            icon.drawSprite(x + 9, y + 11);
        }
        client.smallText.drawChatInput(accent, x + TEXT_X, alert.title, y + 14, true);
        boolean overClose = hovered && overClose(client.mouseX, client.mouseY);
        if (alert.kind == Alert.Kind.BOSS) { // the invitation: click-to-act must be discoverable
            String hint = "Click to teleport";
            int color = hovered && !overClose ? 0xFFFFFF : HINT;
            client.smallText.drawChatInput(color,
                x + WIDTH - CLOSE_W - 2 - client.smallText.getTextWidth(hint), hint, y + 14, true);
        }
        client.smallText.drawChatInput(overClose ? 0xFFFFFF : CLOSE, x + WIDTH - 12, "x", y + 13, true);
        List<String> lines = wrap(alert.message, 220);
        // A single line is centred lower; two lines start higher to fit above the countdown bar.
        int line = lines.size() == 1 ? y + 31 : y + 27;
        for (int i = 0; i < lines.size() && i < 2; i++) {
            client.smallText.drawChatInput(TEXT, x + TEXT_X, lines.get(i), line + i * 12, true);
        }
        // Countdown bar: how much of this card's time is left.
        int barW = (WIDTH - 4) * Math.max(0, alert.remainingMs) / alert.durationMs;
        DrawingArea.drawPixels(1, y + HEIGHT - 2, x + 3, accent, barW);
    }

    private List<String> wrap(String text, int width) {
        List<String> out = new ArrayList<>();
        String line = "";
        for (String word : text.split(" ")) {
            String trial = line.isEmpty() ? word : line + " " + word;
            if (client.smallText.getTextWidth(trial) <= width) {
                line = trial;
                continue;
            }
            // Only two lines are kept: when the second line would overflow, it is cut character by
            // character until ".." fits and the rest of the text is dropped.
            if (out.size() == 1) {
                while (!line.isEmpty() && client.smallText.getTextWidth(line + "..") > width) {
                    line = line.substring(0, line.length() - 1);
                }
                out.add(line + "..");
                return out;
            }
            out.add(line);
            // A single word wider than the limit still becomes a whole line, unwrapped.
            line = word;
        }
        out.add(line);
        return out;
    }
}
