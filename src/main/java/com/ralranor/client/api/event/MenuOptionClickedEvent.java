/*
 * An immutable carrier for a clicked menu option: an action id plus four int arguments, all fixed
 * at construction. The class itself gives the arguments no meaning; that depends entirely on
 * whoever creates and consumes the event.
 */
package com.ralranor.client.api.event;

public class MenuOptionClickedEvent {
    private final int actionId;
    private final int arg1;
    private final int arg2;
    private final int arg3;
    private final int arg4;

    public MenuOptionClickedEvent(int actionId, int arg1, int arg2, int arg3, int arg4) {
        this.actionId = actionId;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
        this.arg4 = arg4;
    }

    public int getActionId() {
        return actionId;
    }

    public int getArg1() {
        return arg1;
    }

    public int getArg2() {
        return arg2;
    }

    public int getArg3() {
        return arg3;
    }

    public int getArg4() {
        return arg4;
    }
}
