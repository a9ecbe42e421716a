package server;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class Server {

	/**
	 * Shared by every worker thread. Copy-on-write lets broadCast and the @ lookups iterate a
	 * snapshot while other clients join or leave.
	 */
	private CopyOnWriteArrayList<S_client> users = new CopyOnWriteArrayList<S_client>();
	/**
	 * Heartbeat interval in seconds, which is also how long a client has to answer.
	 */
	private int clientTimeToLive = 20;
	// Declaring port/socket
	private int port;
	private ServerSocket serverSocket;
	/**
	 * A single connection shared by all client threads; each client keeps its own statement in ps.
	 */
	private Connection con = null;

	public Server(int port) {
		this.port = port;
		// portListener loops accepting clients, so this constructor does not return while the
		// server runs.
		portListener(port);
	}

	// Declares Port, Listens for Connections
	public void portListener(int port) {
		System.out.println("[SERVER] Starting Server on port: " + port);
		// Database resources
		ResultSet rs = null;
		// Database details
		String url = "jdbc:mysql://localhost:3306/chatserv";
		String user = "chat";
		String password = "<db-password>";
		try {
			// Assigns value to instance variable serverSocket.
			serverSocket = new ServerSocket(port);
			System.out.println("[SERVER] Port connection [OK]");
			System.out.println("[SERVER] Connecting to Database: " + url + " with user: " + user);
			// Connecting to database.
			con = DriverManager.getConnection(url, user, password);
			// Acessing database - getting result.
			rs = con.createStatement().executeQuery("SELECT VERSION()");
			// Getting result
			if (rs.next()) {
				System.out.println("[SERVER] Database version: " + rs.getString(1));
				System.out.println("[SERVER] Database connection [OK]");
			}
			System.out.println("[SERVER] Started Server [OK]");
			// Start of actual Server part - always listening for incoming connections
			while (true) {
				// Accpepts connection and attaches socket to variable client.
				Socket client = serverSocket.accept();
				// Each client gets its own thread, so a slow login never holds up accept().
				System.out.println("[SERVER] Connection accepted from: " + client.toString());
				// Creates new worker thread.
				new S_worker(client);
			}
		} catch (Exception e) {
			// Any failure to bind, reach the database or accept ends the listener, and it is not
			// restarted.
			System.out.println("Started Server [FAIL] \nError: " + e);
		}
		return;
	} // Opens up a new thread to deal with multiple connections.

	// Servers thread, runs while server is running, running in background
	// constantly listening for connections.
	class S_worker extends Thread {

		// Client socket variable
		Socket client;

		// Constructor, inc socket, starts new thread.
		public S_worker(Socket client) {
			this.client = client;
			start();
		}

		/**
		 * The S_client constructor runs the whole login dialogue on this thread. If it throws, the
		 * client never joins users and no join message goes out. The join message also reaches the
		 * new user.
		 */
		public void run() {
			// Creates new thread worker named client.
			S_client newClient = new S_client(client);
			// Adds thread named client to array.
			users.add(newClient);
			// Returns user name of the new client + connected string.
			String joined = newClient.getUserName() + " connected.";
			// Broadcasting message to every other worker.
			broadCast("server", joined);
		}
	}

	// Heartbeat
	class HeartBeat extends Thread {
		// Class attributes
		volatile boolean sent = true;
		volatile boolean recieved = true;
		/**
		 * Volatile because recieved() and kill() are called from the client's thread while run()
		 * reads these flags on this one.
		 */
		volatile boolean dead = false;
		S_client cc;

		// Class constriuctor, add S_client object/thread.
		public HeartBeat(S_client cc) {
			this.cc = cc;
			start();
		}

		// Implementation of run method
		public void run() {
			// Each pass clears recieved, sends a heartbeat and sleeps 20 s (clientTimeToLive 20 ×
			// 1000 ms). A [RESPONSE] line has to arrive within that window, or the next pass
			// closes the socket. sent is never false, so the timeout depends on recieved alone.
			try {
				// while user is not dead...
				while (dead == false) {
					// if a heartbeat was sent and no response has come back
					if (sent == true && recieved == false) {
						// Message from server
						System.out.println("[HEARTBEAT] " + cc.getUserName() + " timed out.");
						// Mark as dead
						dead = true;
						// closing the socket ends the client's read, which drops the user
						cc.client.close();
						return;
					}
					// reset recieved boolean before sending, so that a quick response still counts
					recieved = false;
					// otherwise send heartbeat to see if client is still alive
					send();
					// set sent boolean to be true
					sent = true;
					// making thread wait the time specified in clientTimeToLive
					Thread.sleep(clientTimeToLive * 1000);
				}
			} catch (InterruptedException | IOException e) {
				e.printStackTrace();
			}
		}

		// Implemenation of send method.
		public void send() {
			System.out.println("[HEARTBEAT] Sending to: " + cc.getUserName());
			cc.message("heartbeat", "Checking if alive: " + cc.getUserName());
		}

		// implementation of "recieved" method - called by client.
		public void recieved() {
			System.out.println("[HEARTBEAT] Recieved from: " + cc.getUserName());
			recieved = true;
		}

		// implementation of "Dead" method
		public boolean isDead() {
			return dead;
		}

		/**
		 * This does not close the socket. The heartbeat loop stops after its current sleep, and
		 * the client's read loop stops at its next check.
		 */
		public void kill() {
			dead = true;
		}
	}

	// Class to allow users to be created.
	class S_client extends Thread {
		// Socket variable
		Socket client;
		// Server client variable
		String username = null;
		String[] blockedUsers = null;
		// arraylist of broadcasters and blocked users
		ArrayList<String> blocked = new ArrayList<String>();
		ArrayList<String> broadcast = new ArrayList<String>();
		String[] broadCastUsers = null;
		// Input/output I/O stream
		private BufferedReader in;
		private PrintWriter out;
		// Database reource variables.
		private ResultSet rs = null;
		private PreparedStatement ps = null;
		// Temporary broadcast/block strings
		private String tempBlocked;
		private String tempBroadCast;
		// Declaring heartbeat object
		HeartBeat heartBeat;
		// Password variable
		String password = null;
		// Time stamp
		long timeCreated = System.currentTimeMillis();

		// New thread constructor
		public S_client(Socket client) {
			// Socket to bind to
			this.client = client;
			try {
				// Creating new input stream
				in = new BufferedReader(new InputStreamReader(client.getInputStream()));
				// Creating new output srtream
				out = new PrintWriter(client.getOutputStream());
				// Flashing response
				out.println("[SERVER] Server responded");
				// The PrintWriter was created without autoflush, so each write needs flush() to
				// reach the client.
				out.flush();
				System.out.println("[SERVER] Asking for username from User: " + client.toString());

				// Response sent back to client via clients input stream
				message("server", "Enter L to login or R to register as a new user");
				// A null answer from a client that has gone throws in equalsIgnoreCase and ends
				// the session through the catch below. The loop that follows exits only on L or R.
				String answer = in.readLine();
				// REPEATIVE - continues to loop while user hasnt defined if theyre logging in or
				// signing up
				while (!answer.equalsIgnoreCase("l")) {
					if (!answer.equalsIgnoreCase("r")) {
						message("server", "Enter L to login or R to register as a new user");
						answer = in.readLine();
					} else {
						break;
					}
				}
				// Asks user for username
				message("server", "Enter Username:");
				username = in.readLine();

				if (answer.equalsIgnoreCase("l")) {
					login();
				} else if (answer.equalsIgnoreCase("r")) {
					reg();
				} else {
					System.out.println("Something went wrong");
				}

				// Server status message
				System.out.println(
						"[SERVER] User Thread: " + Thread.currentThread().getId() + " assumed username: " + username);

				// calls updateclient information method.
				updateCINFO();

				// Welcome message for user, returns blocked and broadcast users
				message("server", "Welcome " + username + "!");
				message("server", "Blocked: " + tempBlocked);
				message("server", "Broadcast: " + tempBroadCast);

			} catch (Exception e) {
				e.printStackTrace();
				// No session without a login: the client is closed and joined to no one.
				close();
				throw new IllegalStateException("No login from " + client);
			}
			// The heartbeat starts only after a successful login. heartBeat is assigned before
			// start() because run() reads it on its first pass.
			heartBeat = new HeartBeat(this);
			start();
		}

		// Method that refreshes the client's information - pulls blocked and broadcast user lists from the database
		public void updateCINFO() {
			// try-catch - seperate returns from database
			try {
				// Executes SQL query, retrieving this user's row from database
				ps = prepare("SELECT * FROM user WHERE username=?");
				ps.setString(1, username);
				// execute query string above and store result in rs object.
				rs = ps.executeQuery();
				// assigns cursor to result data with rs object.
				rs.next();
				// Acess the blocked field.
				tempBlocked = rs.getString("blocked");
				// Splits string of blocked users into invdividual elements.
				blockedUsers = tempBlocked.split(" ");
				// Repeat but for broadcast users
				tempBroadCast = rs.getString("broadcast");
				// Splits string of broadcast users into individual elements.
				broadCastUsers = tempBroadCast.split(" ");
				// rebuild the lists from the database values
				broadcast.clear();
				blocked.clear();
				// for each VRBLE bUSERS in String[], iterate through loop
				for (String bUsers : broadCastUsers) {
					// removing leading white space from the add users.
					bUsers = bUsers.trim();
					// adding broadcast users to the broadcast arraylist. - via enhanced for loop.
					if (!bUsers.isEmpty()) {
						// An empty column splits into one empty string. Skipping it keeps
						// broadcast empty, which cBroadCast reads as "send to everyone". "bob
						// carol" gives bob and carol.
						broadcast.add(bUsers);
					}
				}
				// for each bUsers from BlockedUsers array, add to blocked list
				for (String bUsers : blockedUsers) {
					bUsers = bUsers.trim();
					// Unlike broadcast, empty entries are kept here.
					blocked.add(bUsers);
				}
			} catch (Exception e) {
			}
		}

		// Login method
		public void login() {
			// Local variable
			int reg = 0;
			try {
				message("server", "Enter Password:");
				password = in.readLine();
				// Searches the database - entries referring to username.
				ps = prepare("SELECT * FROM user WHERE username=?");
				ps.setString(1, username);
				rs = ps.executeQuery();
				// is there a next available result -> termination condition
				while (!rs.next()) {
					// no reg has been set and username isnt in database.
					if (reg == 0) {
						// Reached only while no row matches. Y sets reg, so the next pass breaks
						// out to reg(). N asks again for a name and password and queries again,
						// looping until a known name is given.
						message("server", username + " doesn't exsist, would you like to register this user? Y/N");
						String answer = in.readLine();

						while (!answer.equalsIgnoreCase("y")) {
							if (answer.equalsIgnoreCase("n")) {
								break;
							} else {
								message("server", "Enter Y or N");
								answer = in.readLine();
							}
						}
						// did the user provide a Y/N answer?
						if (answer.equalsIgnoreCase("y")) {
							// goes to reg method beow
							reg = 1;
						} else if (answer.equalsIgnoreCase("n")) {
							// ask for username again.
							message("server", username + " doesn't exist, enter username: ");
							username = in.readLine();
							// searches database for anything with the queried username.
							ps = prepare("SELECT * FROM user WHERE username=?");
							ps.setString(1, username);
							// executes search.
							rs = ps.executeQuery();
							// asking for password.
							message("server", "Enter Password:");
							password = in.readLine();
						}
					} else {
						break;
					}

				}

				// The password is hashed with SHA1 inside the query, the same way reg() stores it,
				// so both sides of the comparison are hashes.
				if (reg == 0) {
					// password query...
					ps = prepare("SELECT * FROM user WHERE username=? AND password=SHA1(?);");
					ps.setString(1, username);
					ps.setString(2, password);
					rs = ps.executeQuery();
					// while there is no result - invalid username/password combination
					while (!rs.next()) {
						// password is incorrect.
						// re-enter.
						message("server", " Incorrect password for user: " + username + " type password again: ");
						password = in.readLine();
						// the client has gone: no password will come.
						if (password == null) {
							throw new EOFException();
						}
						// check if password and username combination matches anything in database.
						ps = prepare("SELECT * FROM user WHERE username=? AND password=SHA1(?);");
						ps.setString(1, username);
						ps.setString(2, password);
						rs = ps.executeQuery();
					}
					// cursor is on the matching user row.
					System.out.println("[SERVER] Client Thread: " + Thread.currentThread().getId()
							+ " successfully logged into user: " + rs.getString(2));
				} else {
					// user wasnt found on database, start registration process with entered
					// credentials.
					reg();
				}
			} catch (Exception e) {
				// a failed login ends the client in the constructor
				throw new IllegalStateException(e);
			}
		}

		// Registration method.
		public void reg() {
			try {
				// Asks user for password.
				message("server", "Enter Password:");
				password = in.readLine();
				// checks if new username exists in database.
				ps = prepare("SELECT * FROM user WHERE username=?;");
				ps.setString(1, username);
				// execute search.
				rs = ps.executeQuery();
				// While there is a next element to  traverse to...
				while (rs.next()) {
					message("server", "Username: " + username + " already taken.");
					message("server", "Enter username:");
					username = in.readLine();
					message("server", "Enter password:");
					password = in.readLine();
					ps = prepare("SELECT * FROM user WHERE username=?;");
					ps.setString(1, username);
					rs = ps.executeQuery();
				}
				// The loop ends only when rs.next() returns false, so this second call on the
				// spent result is false as well and the insert runs.
				if (!rs.next()) {
					// The two list columns start as empty strings, which updateCINFO and the list
					// commands split without checking for null.
					PreparedStatement insert = con.prepareStatement("INSERT INTO user VALUES(NULL,?,SHA1(?),'','');");
					insert.setString(1, username);
					insert.setString(2, password);
					insert.executeUpdate();
					insert.close();
					System.out.println("[SERVER] New user registered: " + username);
					message("server", username + " successfully registered!");
				}

			} catch (Exception e) {
				// a failed registration ends the client in the constructor
				throw new IllegalStateException(e);
			}
		}

		// return username as string.
		public String getUserName() {
			return username;
		}

		// Overrided run method - multi threaded so needs this.
		public void run() {
			// flag - whether the private message target is connected.
			int found = 0;
			// While temporary client string line isnt null.
			String line;
			// isDead() is checked before each blocking read, so after !quit the loop ends at once
			// instead of waiting for another line.
			try {
				// While not null...
				while (heartBeat.isDead() == false && (line = in.readLine()) != null) {
					if (line.isEmpty() == false) {
						if (line != null) {
							// Does user line start with @, direct message flagger.
							if (line.startsWith("@") && line.contains(":")) {
								// Extract target users name
								String target = line.substring(1, line.indexOf(":"));
								// Iterating through each connected user
								for (S_client c : users) {
									// If the username/message being sent to exists.
									if (target.equalsIgnoreCase(c.getUserName())) {
										// Set flag to be true.
										found = 1;
										// create msg string from line, creates substring from index of :
										String msg = line.substring(line.indexOf(":"), line.length());
										// attach messged to reciever
										c.message("priv " + getUserName(), "[FROM " + getUserName() + "]" + msg);
										// break the loop.
										break;
									} else {
										// user not found
										found = 0;
									}

								}
								// found stays 1 only if the loop broke on a match. "@bob:hi"
								// reaches bob as "[FROM alice]:hi", keeping the colon from the
								// substring.
								if (found == 0) {
									// if didnt find the user
									// message the user with user not found.
									message("server", "User not found!");
								}
							} else if (line.startsWith("@")) {
								// a private message needs a colon after the name
								message("server", "Command not understood!");
							} else if (line.startsWith("[RESPONSE]")) {
								// set reponse recieved method to true
								heartBeat.recieved();

							} else if (line.startsWith("!")) {
								//String variable to store trimmed line
								String cmd = line.trim();

								if (cmd.equalsIgnoreCase("!block")) {
									// calls the command for destination - msgcmd method called
									msgCmd("block");
								} else if (cmd.equalsIgnoreCase("!unblock")) {
									msgCmd("unblock");
								} else if (cmd.equalsIgnoreCase("!status")) {
									msgCmd("status");
								} else if (cmd.equalsIgnoreCase("!quit")) {
									msgCmd("quit");
								} else if (cmd.equalsIgnoreCase("!setsend")) {
									msgCmd("setsend");
								} else {

									try {

										// create a substring, searching between the ! and the first space found in
										// command
										// actual command is between these two thigns.
										String trucmd = cmd.substring(1, cmd.indexOf(" "));

										if (trucmd.equalsIgnoreCase("setsend")) {
											msgCmdParas("setsend", cmd);
										} else if (trucmd.equalsIgnoreCase("addsend")) {
											msgCmdParas("addsend", cmd);
										} else if (trucmd.equalsIgnoreCase("delsend")) {
											msgCmdParas("delsend", cmd);
										} else if (trucmd.equalsIgnoreCase("unblock")) {
											msgCmdParas("unblock", cmd);
										} else if (trucmd.equalsIgnoreCase("block")) {
											msgCmdParas("block", cmd);
										} else {
											// Command wasnt understood at all.
											message("server", "Command not understood!");
										}
									} catch (Exception e) {
										// Command wasnt understood.
										message("server", "Command not understood!");
									}

								}
							} else {
								// non commad chat
								cBroadCast(line);

							}

						}
					}

				}
			} catch (Exception e) {
			}
			System.out.println("[SERVER] User: " + username + " died.");
			// The departure is broadcast while this client is still in users, so it is also sent
			// to this client before removal.
			broadCast("server", username + " disconnected");
			users.remove(this);
			close();
		}

		// Closes the client's socket, with its streams, and its last statement.
		public void close() {
			try {
				// The socket is closed first, so ps.close() throwing when no statement was ever
				// prepared cannot leave it open. Closing the socket also closes in and out.
				client.close();
				ps.close();
			} catch (Exception e) {
			}
		}

		// Prepares the client's next statement, closing the last one with its result set.
		private PreparedStatement prepare(String sql) throws SQLException {
			// Closing a statement also closes its ResultSet, so each caller must finish reading rs
			// before it prepares the next query.
			if (ps != null) {
				ps.close();
			}
			return con.prepareStatement(sql);
		}

		// For non parameterised commands.
		public void msgCmd(String cmd) {
			// empty string to add all the users
			String users = "";
			String sql = null;
			try {
				// in block command
				if (cmd.equalsIgnoreCase("block")) {
					// Query built up
					sql = "SELECT username FROM user";
					// execute
					ps = prepare(sql);
					rs = ps.executeQuery();
					// for all users in user database, add to above user string
					while (rs.next()) {
						// Collects every username, this user's own included, each followed by a
						// space, e.g. "alice bob ".
						users += rs.getString("username") + " ";
					}

					// As users is now populated on all users, add block statement where all
					// usernames' are placed in the blocked users variable
					sql = "UPDATE user SET blocked=? WHERE username=?";
					ps = prepare(sql);
					ps.setString(1, users);
					ps.setString(2, username);
					ps.executeUpdate();
					// Final message to user.
					message("server", "All Users added to your blocked list!");
				} else if (cmd.equalsIgnoreCase("unblock")) {
					// clear blocked list
					sql = "UPDATE user SET blocked='' WHERE username=?";
					ps = prepare(sql);
					ps.setString(1, username);
					ps.executeUpdate();
					message("server", "Blocklist cleared");
				} else if (cmd.equalsIgnoreCase("setsend")) {
					// clear brodcast value in database
					sql = "UPDATE user SET broadcast='' WHERE username=?";
					ps = prepare(sql);
					ps.setString(1, username);
					ps.executeUpdate();
					message("server", "Broadcast cleared");
				} else if (cmd.equalsIgnoreCase("status")) {
					// Uptime counts from this S_client's creation. 65432 ms prints as 65 seconds
					// through integer division.
					long uptime = System.currentTimeMillis() - timeCreated;
					sql = "SELECT blocked, broadcast FROM user WHERE username=?;";
					ps = prepare(sql);
					ps.setString(1, username);
					rs = ps.executeQuery();
					rs.next();
					String blocked;
					if (rs.getString("blocked").isEmpty()) {
						blocked = "empty";
					} else {
						blocked = rs.getString("blocked");
					}
					String broadcast = rs.getString("broadcast");
					message("server",
							"Uptime: " + uptime / 1000 + " seconds. Blocked users: " + blocked + ". BroadCast users: " + broadcast);

				} else if (cmd.equalsIgnoreCase("quit")) {
					// kill heartbeat
					heartBeat.kill();
				}
				// Reloads the lists so message() and cBroadCast see the change at once.
				updateCINFO();
			} catch (Exception e) {

			}
		}

		public void msgCmdParas(String cmd, String line) {
			String sql = null;
			boolean found = false;
			ArrayList<String> users = new ArrayList<String>();
			// substring from character a index length of command
			String para = line.substring(cmd.length() + 1, line.length()).trim();
			String toDB = "";

			// setsend stores its text as given, so it may name several users; the other commands
			// take exactly one name.
			if (cmd.equalsIgnoreCase("setsend")) {
				try {
					sql = "UPDATE user SET broadcast=? WHERE username=?";
					ps = prepare(sql);
					ps.setString(1, para);
					ps.setString(2, username);
					ps.executeUpdate();
					message("server", para + " added to broadcast list");
				} catch (Exception e) {
				}
			} else {
				if (para.contains(" ")) {
					message("server", "Command only takes one parameter.");
					return;
				}
				try {
					if (cmd.equalsIgnoreCase("block") || cmd.equalsIgnoreCase("unblock")) {
						sql = "SELECT blocked FROM user WHERE username=?;";
						ps = prepare(sql);
						ps.setString(1, username);
						rs = ps.executeQuery();
						rs.next();
						String[] blocked = rs.getString("blocked").trim().split(" ");
						if (cmd.equalsIgnoreCase("block")) {
							// Loop for each user in blocked users...
							for (String check : blocked) {
								// Duplicates are detected ignoring case. unblock and delsend below
								// use List.contains and remove, which match case exactly.
								if (check.equalsIgnoreCase(para)) {
									message("server", para + " already in blocked list");
									found = true;
								}
							}

							if (!found) {
								for (String s : blocked) {
									users.add(s);
								}
								users.add(para);
								for (String s : users) {
									// Every name gets a trailing space: ["carol"] plus "bob"
									// writes "carol bob ". An empty column adds a leading empty
									// entry, writing " bob ".
									toDB += s + " ";
								}
								System.out.println(toDB);
								sql = "UPDATE user SET blocked=? WHERE username=?";
								ps = prepare(sql);
								ps.setString(1, toDB);
								ps.setString(2, username);
								ps.executeUpdate();
								message("server", para + " added to your blocked list!");
							}
						} else if (cmd.equalsIgnoreCase("unblock")) {
							for (String s : blocked) {
								users.add(s);
							}
							if (!users.contains(para)) {
								message("server", para + " isn't in the blocked list!");
							} else {
								users.remove(para);
								for (String b : users) {
									toDB += b + " ";
								}
								sql = "UPDATE user SET blocked=? WHERE username=?";
								ps = prepare(sql);
								ps.setString(1, toDB);
								ps.setString(2, username);
								ps.executeUpdate();
								message("server", para + " removed from your blocked list!");
							}
						}
					} else if (cmd.equalsIgnoreCase("addsend") || cmd.equalsIgnoreCase("delsend")) {
						if (cmd.equalsIgnoreCase("addsend")) {
							sql = "SELECT broadcast FROM user WHERE username=?;";
							ps = prepare(sql);
							ps.setString(1, username);
							rs = ps.executeQuery();
							rs.next();
							String[] broadcast = rs.getString("broadcast").trim().split(" ");
							for (String b : broadcast) {
								if (b.equalsIgnoreCase(para)) {
									message("server", para + " already in broadcast list");
									found = true;
								}
							}
							if (!found) {
								for (String b : broadcast) {
									users.add(b);
								}
								users.add(para);
								for (String s : users) {
									toDB += s + " ";
								}
								System.out.println(toDB);
								sql = "UPDATE user SET broadcast=? WHERE username=?";
								ps = prepare(sql);
								ps.setString(1, toDB);
								ps.setString(2, username);
								ps.executeUpdate();
								message("server", para + " added to your broadcast list!");
							}
						} else if (cmd.equalsIgnoreCase("delsend")) {

							sql = "SELECT broadcast FROM user WHERE username=?;";
							ps = prepare(sql);
							ps.setString(1, username);
							rs = ps.executeQuery();
							rs.next();
							String[] broadcast = rs.getString("broadcast").trim().split(" ");
							for (String s : broadcast) {
								users.add(s);
							}
							if (!users.contains(para)) {
								message("server", para + " isn't in the broadcast list!");
							} else {
								users.remove(para);
								for (String b : users) {
									toDB += b + " ";
								}
								sql = "UPDATE user SET broadcast=? WHERE username=?";
								ps = prepare(sql);
								ps.setString(1, toDB);
								ps.setString(2, username);
								ps.executeUpdate();
								message("server", para + " removed from your broadcast list!");
							}

						}
					}
				} catch (Exception e) {
				}
			}
			// Reloads the lists, even when the command was refused or failed.
			updateCINFO();
		}

		// Sends a message to this client, formatted by its sender
		public void message(String sender, String msg) {
			String message = null;
			boolean priv = false;
			// A sender such as "priv alice" becomes "alice". Private messages skip the "<sender>"
			// framing but still obey this client's blocked list.
			if (sender.startsWith("priv")) {
				// strip the "priv " prefix to get the sender's name
				sender = sender.substring(4).trim();
				priv = true;
				message = msg;
			}
			if (sender.equalsIgnoreCase("server")) {
				message = "[SERVER] " + msg;
			} else if (sender.equalsIgnoreCase("heartbeat")) {
				message = "[HEARTBEAT]" + msg;
			} else {
				// Matching here is exact and case-sensitive. "server" and "heartbeat" are handled
				// first, so they can never be blocked.
				if (blocked.contains(sender)) {
					System.out.println("[SERVER] " + sender + "tried to contact " + username + " but is blocked.");
					message = null;
				} else {
					if (priv == false) {
						message = "<" + sender + "> " + msg;
					}
				}
			}
			if (message != null) {
				out.println(message);
				out.flush();
			}
		}

		public void cBroadCast(String text) {
			System.out.println("[CHAT] " + text);
			// no broadcasting users
			if (broadcast.isEmpty()) {
				// An empty broadcast list means everyone, this user included.
				broadCast(username, text);
			} else {
				// Only listed users who are connected receive the text. Names match ignoring case,
				// and a name listed twice receives it twice.
				for (String b : broadcast) {
					// Loop for user on server.
					for (S_client c : users) {
						// if username of broadcast user is found...
						if (b.equalsIgnoreCase(c.getUserName())) {
							c.message(username, text);
						}
					}
				}
				// message to self
				message(username, text);
			}
		}
	}

	// Broadcast method, within server class.
	public void broadCast(String username, String msg) {
		// Iterates a snapshot of users; each recipient's own blocked list still applies in
		// message().
		for (S_client c : users) {
			c.message(username, msg);
		}
	}

	public int getPort() {
		return port;
	}

	// Main, creates new server object with port specified.
	public static void main(String[] args) {
		new Server(5000);
	}
}
