package commands;

//One command of a joystick: the angle (degrees) or power (%) it stands for, and the text sent there

public class JoyStickCommand {

    private final int value;
    private String command;

    public JoyStickCommand(int value, String command) {
        this.value = value;
        this.command = command;
    }

    public int getValue() {
        return value;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }
}
