package cn.renrador.pen.handler;

import cn.renrador.pen.service.RobotServiceContract;

/**
 * A link of a chain of responsibility: handle what it knows, pass the rest to nextHandler.
 */
public abstract class RobotHandler<T> {
    protected RobotServiceContract.ServicePresenter servicePresenter;
    protected RobotHandler<T> nextHandler;

    public RobotHandler(RobotServiceContract.ServicePresenter servicePresenter) {
        this.servicePresenter = servicePresenter;
    }

    public abstract void handle(T data);
}
