/*
 * Waits two seconds off the UI thread, closes MainActivity's waiting dialog if it is showing, then
 * sends the status-request command. Any exception is dropped.
 */
package ir.evdadex.prosmartfan;

class StatusRequestThread extends Thread {
    final MainActivity mainActivity;

    StatusRequestThread(MainActivity activity) {
        this.mainActivity = activity;
    }

    public void run() {
        try {
            sleep(2000);
            if (mainActivity.waitingAlertDialog.isShowing()) {
                mainActivity.waitingAlertDialog.dismiss();
            }
            mainActivity.sendMessage(mainActivity.COMMAND_STATUS_REQUEST);
        } catch (Exception ex) { /* do nothing*/}
    }
}
