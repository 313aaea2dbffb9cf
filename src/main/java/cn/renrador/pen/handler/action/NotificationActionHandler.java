package cn.renrador.pen.handler.action;

import android.content.Intent;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.service.RobotServiceContract;

/**
 * Handles the service notification's actions: disconnect the pen, or exit the service.
 */
public class NotificationActionHandler extends RobotHandler<Intent> {
    // The same values as ServicePresenterImpl.DISCONNECT_ACTION and EXIT_ACTION, which this
    // package cannot see.
    private static final String DISCONNECT_ACTION = "cn.renrador.app.remoteservice.disconnect.action";
    private static final String EXIT_ACTION = "cn.renrador.app.remoteservice.exit.action";

    public NotificationActionHandler(RobotServiceContract.ServicePresenter servicePresenter) {
        super(servicePresenter);
    }

    @Override
    public void handle(Intent data) {
        String action = data.getAction();
        if (DISCONNECT_ACTION.equals(action)) {
            servicePresenter.disconnectDevice(true);
        } else if (EXIT_ACTION.equals(action)) {
            servicePresenter.exitSafly();
        } else if (nextHandler != null) {
            nextHandler.handle(data);
        }
    }
}
