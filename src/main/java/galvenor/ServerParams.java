package galvenor;

/**
 * The server parameters, named as rcssserver names them and set to its defaults. The server's
 * server_param message overwrites the fields of the names it carries.
 */
public class ServerParams {

  /**
   * An int field, so setServerParams parses the server's value as a double and truncates it into
   * this field.
   */
  public int synch_mode = 0;
  public double ball_decay = 0.94;
  public double player_speed_max = 1.05;
  public double player_size = 0.3;
  public double ball_size = 0.085;
  public double kickable_margin = 0.7;
}
