/*
 * Runs a two-team scoreboard screen that keeps the period, each team's score, foul count and
 * timeout count, and mirrors every change to an external display over a socket service. Each
 * button handler checks that no send is in progress, updates the in-memory counts and on-screen
 * text, and fills sendList with encoded frames ending in a display-refresh frame. It then marks
 * the group busy through order and asks the bound service to open the socket. The connect callback
 * writes the first frame and arms a retry timer. Each reply removes the head frame and sends the
 * next, until the list is empty and the socket is closed.
 */
package com.priridor.score;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * All state is touched only on the UI thread: click handlers run there, and the service callbacks
 * and timer task hop onto it with runOnUiThread before reading or changing sendList, g_all,
 * resendCount or timer.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    /**
     * Busy codes stored in Group.order. In the shown code only IDLE_ORDER is told apart: every
     * other value just means a frame sequence is in flight, and all of them take the same branch
     * in the connect callback.
     */
    private static final int IDLE_ORDER          = 0;
    private static final int ALL_RESET_ORDER     = 1;
    private static final int SET_TEAMNAME_ORDER  = 2;
    private static final int PERIOD_ORDER        = 3;
    private static final int A_SCORE_ADD_1_ORDER = 5;
    private static final int A_SCORE_ADD_2_ORDER = 6;
    private static final int A_SCORE_ADD_3_ORDER = 7;
    private static final int A_SCORE_MINUS_1_ORDER = 8;
    private static final int A_RULE_ADD_1_ORDER = 9;
    private static final int A_RULE_MINUS_1_ORDER = 10;
    private static final int A_STOP_ADD_1_ORDER = 11;
    private static final int A_STOP_MINUS_1_ORDER = 12;
    private static final int B_SCORE_ADD_1_ORDER = 13;
    private static final int B_SCORE_ADD_2_ORDER = 14;
    private static final int B_SCORE_ADD_3_ORDER = 15;
    private static final int B_SCORE_MINUS_1_ORDER = 16;
    private static final int B_RULE_ADD_1_ORDER = 17;
    private static final int B_RULE_MINUS_1_ORDER = 18;
    private static final int B_STOP_ADD_1_ORDER = 19;
    private static final int B_STOP_MINUS_1_ORDER = 20;

    /**
     * Per-team counts. The handlers keep rule within 0..5, and keep score and stop from going
     * below 0 on the minus buttons; the add buttons put no upper limit on score or stop.
     */
    public class Team {
        public String teamname;
        public int score;
        public int rule;
        public int stop;
    }

    /**
     * The single match state. order is the busy lock every handler checks, and period cycles
     * through 1..4.
     */
    public class Group {
        public Team a;
        public Team b;
        public int order;
        public int period;
    }
    
    /**
     * Created in initPara before any view or handler touches it, so it is non-null for the
     * activity's life.
     */
    private Group g_all = null;
    /**
     * Time in ms of the last back press that showed the exit hint. Starting at 0 means the first
     * press is always more than 2000 ms later and only shows the hint.
     */
    private long firstTime = 0;

    private TextView tv_period;
    private TextView tv_a_teamname;
    private TextView tv_a_score;
    private TextView tv_a_rule;
    private TextView tv_a_stop;
    private TextView tv_b_teamname;
    private TextView tv_b_score;
    private TextView tv_b_rule;
    private TextView tv_b_stop;

    private Button btn_1;
    private Button btn_team;
    private Button btn_period;
    private Button btn_a_add_1;
    private Button btn_a_add_2;
    private Button btn_a_add_3;
    private Button btn_a_minus_1;
    private Button btn_a_rule_add_1;
    private Button btn_a_rule_minus_1;
    private Button btn_a_stop_add_1;
    private Button btn_a_stop_minus_1;
    private Button btn_b_add_1;
    private Button btn_b_add_2;
    private Button btn_b_add_3;
    private Button btn_b_minus_1;
    private Button btn_b_rule_add_1;
    private Button btn_b_rule_minus_1;
    private Button btn_b_stop_add_1;
    private Button btn_b_stop_minus_1;
    private GridLayout gl_fun = null;

    /**
     * Set in onServiceConnected. All socket calls go through it.
     */
    private CommService.CommBinder commBinder;
    private ServiceConnection servConn;
    /**
     * Outgoing frames in send order. Index 0 is the frame in flight; it is removed only when a
     * reply arrives, so a retry resends the same frame.
     */
    private List<byte[]> sendList = new ArrayList<>();
    private Timer timer = null;
    /**
     * Writes left before giving up on the current head frame. The code sets it to 3 on every fresh
     * write.
     */
    private int resendCount = 0;
    /**
     * Replaces any running timer with one that first fires after time ms and then every time ms.
     * Each tick decrements resendCount and either rewrites the head frame or gives up. With
     * resendCount 3 and time 2000: at 2000 ms the count drops to 2 and the frame is written again,
     * at 4000 ms it drops to 1 and is written again, at 6000 ms it drops to 0 and the send is
     * abandoned. That is three writes of one frame in total.
     */
    private void startTimeout(int time) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Timer tasks run on a background thread, so the work moves to the UI thread to
                // share the send state with the click handlers and callbacks.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "resend = " + resendCount);
                        resendCount--;
                        // On giving up, the whole remaining sequence is dropped and order returns
                        // to IDLE so the buttons work again. The counts already changed on screen
                        // are not rolled back.
                        if (resendCount <= 0) {
                            timer.cancel();
                            timer = null;
                            sendList.clear();
                            g_all.order = IDLE_ORDER;
                            commBinder.socketClose();
                            Toast.makeText(MainActivity.this, "通讯超时，请稍后再试！", Toast.LENGTH_SHORT).show();
                        } else commBinder.socketWrite(sendList.get(0));
                    }
                });
            }
        }, time, time);
    }

    /**
     * Reads the two team names from the private "data" preferences. A missing key falls back to
     * the default name literal.
     */
    private void loadPara() {
        SharedPreferences pref = getSharedPreferences("data", MODE_PRIVATE);
        g_all.a.teamname = pref.getString("aTeamName", "甲队");
        g_all.b.teamname = pref.getString("bTeamName", "乙队");
    }

    /**
     * Writes the names under the same keys loadPara reads, so a saved name comes back on the next
     * start.
     */
    private void savePara() {
        SharedPreferences.Editor editor = getSharedPreferences("data", MODE_PRIVATE).edit();
        editor.putString("aTeamName", g_all.a.teamname);
        editor.putString("bTeamName", g_all.b.teamname);
        // commit writes synchronously before returning, so the names are stored by the time the
        // caller continues.
        editor.commit();
    }

    /**
     * Builds a fresh match state: period 1, all counts 0, idle. The team names are then
     * overwritten from preferences.
     */
    private void initPara() {
        g_all = new Group();
        g_all.a = new Team();
        g_all.b = new Team();
        g_all.order = IDLE_ORDER;
        g_all.period = 1;
        g_all.a.teamname = "";
        g_all.a.score = 0;
        g_all.a.rule = 0;
        g_all.a.stop = 0;
        g_all.b.teamname = "";
        g_all.b.score = 0;
        g_all.b.rule = 0;
        g_all.b.stop = 0;

        loadPara();
    }

    /**
     * Binds the view fields. It must run after setContentView, and before showCounts or any
     * handler uses the fields.
     */
    private void initUI() {
        tv_period = findViewById(R.id.tv_period);
        tv_a_teamname = findViewById(R.id.tv_a_teamname);
        tv_a_score = findViewById(R.id.tv_a_score);
        tv_a_rule = findViewById(R.id.tv_a_rule);
        tv_a_stop = findViewById(R.id.tv_a_stop);
        tv_b_teamname = findViewById(R.id.tv_b_teamname);
        tv_b_score = findViewById(R.id.tv_b_score);
        tv_b_rule = findViewById(R.id.tv_b_rule);
        tv_b_stop = findViewById(R.id.tv_b_stop);
        btn_1 = findViewById(R.id.btn_1);
        btn_team = findViewById(R.id.btn_team);
        btn_period = findViewById(R.id.btn_period);
        btn_a_add_1 = findViewById(R.id.btn_a_add_1);
        btn_a_add_2 = findViewById(R.id.btn_a_add_2);
        btn_a_add_3 = findViewById(R.id.btn_a_add_3);
        btn_a_minus_1 = findViewById(R.id.btn_a_minus_1);
        btn_a_rule_add_1 = findViewById(R.id.btn_a_rule_add_1);
        btn_a_rule_minus_1 = findViewById(R.id.btn_a_rule_minus_1);
        btn_a_stop_add_1 = findViewById(R.id.btn_a_stop_add_1);
        btn_a_stop_minus_1 = findViewById(R.id.btn_a_stop_minus_1);
        btn_b_add_1 = findViewById(R.id.btn_b_add_1);
        btn_b_add_2 = findViewById(R.id.btn_b_add_2);
        btn_b_add_3 = findViewById(R.id.btn_b_add_3);
        btn_b_minus_1 = findViewById(R.id.btn_b_minus_1);
        btn_b_rule_add_1 = findViewById(R.id.btn_b_rule_add_1);
        btn_b_rule_minus_1 = findViewById(R.id.btn_b_rule_minus_1);
        btn_b_stop_add_1 = findViewById(R.id.btn_b_stop_add_1);
        btn_b_stop_minus_1 = findViewById(R.id.btn_b_stop_minus_1);
    }

    /**
     * Shows the period and both teams' counts. Reset all and next period call it after zeroing
     * the counts, so the foul rows are empty.
     */
    private void showCounts() {
        tv_period.setText(Integer.toString(g_all.period));
        // %03d pads to at least three digits, so 7 shows as "007" and 1234 shows as "1234".
        tv_a_score.setText(String.format("%03d", g_all.a.score));
        tv_b_score.setText(String.format("%03d", g_all.b.score));
        tv_a_rule.setText("");
        tv_b_rule.setText("");
        // Team A's label uses %1d and team B's uses %d. Both print the whole number, so 12 shows
        // as 12 either way.
        tv_a_stop.setText(String.format("暂停%1d", g_all.a.stop));
        tv_b_stop.setText(String.format("暂停%d", g_all.b.stop));
    }

    /**
     * Wires every button. Each handler follows the same shape: busy check, count change, view
     * update, queue frames, set order, open socket. The socket callbacks in onCreate then drain
     * the queue.
     */
    private void initButton() {
        btn_1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Any non-idle order means frames are still queued or in flight. Refusing here
                // keeps two sequences from mixing in sendList.
                if (g_all.order != IDLE_ORDER) {
                    Toast.makeText(MainActivity.this, "繁忙中...", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Reset all: zero both teams' counts and go back to period 1, keeping the team
                // names.
                g_all.a.score = 0;
                g_all.a.rule = 0;
                g_all.a.stop = 0;
                g_all.b.score = 0;
                g_all.b.rule = 0;
                g_all.b.stop = 0;
                g_all.period = 1;
                showCounts();
                byte[] text = null;

                // The reset sequence starts with this frame and sends 14 frames in all: this one,
                // two names, two scores, one array frame, three fixed texts, two foul rows, two
                // timeout texts and the refresh.
                sendList.add(Protocol.setEvent());

                try {
                    // gb2312 stores each Chinese character in two bytes, so a four-character name
                    // becomes 8 bytes.
                    text = g_all.a.teamname.getBytes("gb2312");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // The frames for team A and team B differ only in one argument, 0 for A and 72 or
                // 84 for B. The same pairs recur in every handler below.
                sendList.add(Protocol.setWindowText(text, 0, 1, 0, 0, 0, 0x01, 0, 0, 1, 264, 512, 0, 0, 56, 16));

                try {
                    text = g_all.b.teamname.getBytes("gb2312");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                sendList.add(Protocol.setWindowText(text, 0, 1, 0, 0, 0, 0x01, 0, 0, 1, 264, 512, 72, 0, 56, 16));

                sendList.add(Protocol.setWindowText(Protocol.getPoint(g_all.a.score), 0, 1, 0, 0, 0, 0x01, 0, 0, 0, 272, 528, 0, 16, 44, 24));
                sendList.add(Protocol.setWindowText(Protocol.getPoint(g_all.b.score), 0, 1, 0, 0, 0, 0x01, 0, 0, 0, 272, 528, 84, 16, 44, 24));

                sendList.add(Protocol.setWindowText(Protocol.getArray(0), 0, 1, 0, 0, 0, 0x01, 0, 0, 0, 272, 528, 56, 0, 16, 16));

                try {
                    text = "1".getBytes("gb2312");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // The literal "1" matches g_all.period, which was just set to 1. The next-period
                // handler sends the actual period instead.
                sendList.add(Protocol.setWindowText(text, 0, 1, 0, 0, 0, 0x01, 0, 0, 3, 272, 512, 44, 16, 40, 16));
                try {
                    text = "12:00".getBytes("gb2312");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // This fixed text and the "24S" one are sent only by reset all. No other handler
                // updates them.
                sendList.add(Protocol.setWindowText(text, 0, 1, 0, 0, 0, 0x01, 0, 0, 3, 272, 512, 44, 32, 40, 16));
                try {
                    text = "24S".getBytes("gb2312");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                sendList.add(Protocol.setWindowText(text, 0, 1, 0, 0, 0, 0x01, 0, 0, 3, 272, 512, 44, 48, 40, 16));

                sendList.add(Protocol.setWindowText(Protocol.getBreakRules(g_all.a.rule), 0, 1, 0, 0, 0, 0x01, 0, 0, 1, 272, 512, 0, 40, 44, 8));
                sendList.add(Protocol.setWindowText(Protocol.getBreakRules(g_all.b.rule), 0, 1, 0, 0, 0, 0x01, 0, 0, 1, 272, 512, 84, 40, 44, 8));

                try {
                    text = ("暂停" + Integer.toString(g_all.a.stop)).getBytes("gb2312");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                sendList.add(Protocol.setWindowText(text, 0, 1, 0, 0, 0, 0x01, 0, 0, 3, 272, 512, 0, 48, 44, 16));
                try {
                    text = ("暂停" + Integer.toString(g_all.b.stop)).getBytes("gb2312");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                sendList.add(Protocol.setWindowText(text, 0, 1, 0, 0, 0, 0x01, 0, 0, 3, 272, 512, 84, 48, 44, 16));

                // Every sequence ends with this refresh frame. It goes last so the display takes
                // in all the text frames first.
                sendList.add(Protocol.updateDesktop(1, 0, 0, 128, 64));

                // order must be non-idle before socketOpen, because the connect callback sends
                // nothing while order is IDLE_ORDER.
                g_all.order = ALL_RESET_ORDER;
                commBinder.socketOpen();
            }
        });
        // Collects the names in two chained dialogs, A first and then B. The busy check sits only
        // in the first dialog's confirm.
        btn_team.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final EditText et_a = new EditText(MainActivity.this);
                final EditText et_b = new EditText(MainActivity.this);

                et_a.setText(g_all.a.teamname);
                // Puts the cursor after the current name so the user can edit from the end.
                et_a.setSelection(g_all.a.teamname.length());

                et_b.setText(g_all.b.teamname);
                et_b.setSelection(g_all.b.teamname.length());

                new AlertDialog.Builder(MainActivity.this).setTitle("请输入甲队名")
                        .setView(et_a)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (g_all.order != IDLE_ORDER) {
                                    Toast.makeText(MainActivity.this, "繁忙中...", Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                // length() counts characters, not bytes. "ABCDE" (5) is refused,
                                // while a four-character Chinese name (8 bytes in gb2312) passes.
                                // The dialog still closes on the confirm click, so the user has to
                                // press the team button again.
                                if (et_a.length() > 4) {
                                    Toast.makeText(MainActivity.this, "对不起，队名字符限制4字以内", Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                // Only the second confirm stores both names and queues the frames.
                                new AlertDialog.Builder(MainActivity.this).setTitle("请输出乙队名")
                                        .setView(et_b)
                                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (et_b.length() > 4) {
                                                    Toast.makeText(MainActivity.this, "对不起，队名字符限制4字以内", Toast.LENGTH_SHORT).show();
                                                    return;
                                                }

                                                // Both names are stored only after B passes its
                                                // check. If B is refused, A's edit is dropped too.
                                                g_all.a.teamname = et_a.getText().toString();
                                                g_all.b.teamname = et_b.getText().toString();

                                                // The names are kept in memory here. They reach
                                                // preferences only through savePara, on destroy or
                                                // on the second back press.
                                                tv_a_teamname.setText(g_all.a.teamname);
                                                tv_b_teamname.setText(g_all.b.teamname);

                                                byte[] text = null;

                                                try {
                                                    text = g_all.a.teamname.getBytes("gb2312");
                                                } catch (UnsupportedEncodingException e) {
                                                    e.printStackTrace();
                                                }
                                                sendList.add(Protocol.setWindowText(text, 0, 1, 0, 0, 0, 0x01, 0, 0, 1, 264, 512, 0, 0, 56, 16));

                                                try {
                                                    text = g_all.b.teamname.getBytes("gb2312");
                                                } catch (UnsupportedEncodingException e) {
                                                    e.printStackTrace();
                                                }
                                                sendList.add(Protocol.setWindowText(text, 0, 1, 0, 0, 0, 0x01, 0, 0, 1, 264, 512, 72, 0, 56, 16));

                                                sendList.add(Protocol.updateDesktop(1, 0, 0, 128, 64));

                                                // Queues three frames: two names and the refresh.
                                                g_all.order = SET_TEAMNAME_ORDER;
                                                commBinder.socketOpen();
                                            }
                                        }).show();
                            }
                        }).show();
            }
        });
        // Next period: zero all counts, advance the period and send 8 frames covering the scores,
        // the period, the foul rows and the timeouts.
        btn_period.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (g_all.order != IDLE_ORDER) {
                    Toast.makeText(MainActivity.this, "繁忙中...", Toast.LENGTH_SHORT).show();
                    return;
                }

                g_all.a.score = 0;
                g_all.a.rule = 0;
                g_all.a.stop = 0;
                g_all.b.score = 0;
                g_all.b.rule = 0;
                g_all.b.stop = 0;
                g_all.period++;
                // The period wraps after 4. For example, 4 becomes 5 and then resets to 1.
                if (g_all.period > 4) g_all.period = 1;
                showCounts();
                byte[] text = null;

                sendList.add(Protocol.setWindowText(Protocol.getPoint(g_all.a.score), 0, 1, 0, 0, 0, 0x01, 0, 0, 0, 272, 528, 0, 16, 44, 24));
                sendList.add(Protocol.setWindowText(Protocol.getPoint(g_all.b.score), 0, 1, 0, 0, 0, 0x01, 0, 0, 0, 272, 528, 84, 16, 44, 24));

                try {
                    text = Integer.toString(g_all.period).getBytes("gb2312");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                sendList.add(Protocol.setWindowText(text, 0, 1, 0, 0, 0, 0x01, 0, 0, 3, 272, 512, 44, 16, 40, 16));

                // text holds team A's timeout label here, but its frame is queued only after the
                // two foul frames below, so the display gets fouls before timeouts.
                try {
                    text = ("暂停" + Integer.toString(g_all.a.stop)).getBytes("gb2312");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                sendList.add(Protocol.setWindowText(Protocol.getBreakRules(g_all.a.rule), 0, 1, 0, 0, 0, 0x01, 0, 0, 1, 272, 512, 0, 40, 44, 8));
                sendList.add(Protocol.setWindowText(Protocol.getBreakRules(g_all.b.rule), 0, 1, 0, 0, 0, 0x01, 0, 0, 1, 272, 512, 84, 40, 44, 8));
                sendList.add(Protocol.setWindowText(text, 0, 1, 0, 0, 0, 0x01, 0, 0, 3, 272, 512, 0, 48, 44, 16));
                try {
                    text = ("暂停" + Integer.toString(g_all.b.stop)).getBytes("gb2312");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                sendList.add(Protocol.setWindowText(text, 0, 1, 0, 0, 0, 0x01, 0, 0, 3, 272, 512, 84, 48, 44, 16));

                sendList.add(Protocol.updateDesktop(1, 0, 0, 128, 64));

                g_all.order = PERIOD_ORDER;
                commBinder.socketOpen();
            }
        });

        // Team A score buttons add 1, 2 or 3 and send two frames: the new score and the refresh.
        btn_a_add_1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (g_all.order != IDLE_ORDER) {
                    Toast.makeText(MainActivity.this, "繁忙中...", Toast.LENGTH_SHORT).show();
                    return;
                }

                // There is no upper bound. Past 999 the on-screen text grows beyond three digits.
                g_all.a.score++;
                tv_a_score.setText(String.format("%03d", g_all.a.score));

                sendList.add(Protocol.setWindowText(Protocol.getPoint(g_all.a.score), 0, 1, 0, 0, 0, 0x01, 0, 0, 0, 272, 528, 0, 16, 44, 24));

                sendList.add(Protocol.updateDesktop(1, 0, 0, 128, 64));

                g_all.order = A_SCORE_ADD_1_ORDER;
                commBinder.socketOpen();
            }
        });
        btn_a_add_2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (g_all.order != IDLE_ORDER) {
                    Toast.makeText(MainActivity.this, "繁忙中...", Toast.LENGTH_SHORT).show();
                    return;
                }

                g_all.a.score += 2;
                tv_a_score.setText(String.format("%03d", g_all.a.score));

                sendList.add(Protocol.setWindowText(Protocol.getPoint(g_all.a.score), 0, 1, 0, 0, 0, 0x01, 0, 0, 0, 272, 528, 0, 16, 44, 24));

                sendList.add(Protocol.updateDesktop(1, 0, 0, 128, 64));

                g_all.order = A_SCORE_ADD_2_ORDER;
                commBinder.socketOpen();
            }
        });
        btn_a_add_3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (g_all.order != IDLE_ORDER) {
                    Toast.makeText(MainActivity.this, "繁忙中...", Toast.LENGTH_SHORT).show();
                    return;
                }

                g_all.a.score += 3;
                tv_a_score.setText(String.format("%03d", g_all.a.score));

                sendList.add(Protocol.setWindowText(Protocol.getPoint(g_all.a.score), 0, 1, 0, 0, 0, 0x01, 0, 0, 0, 272, 528, 0, 16, 44, 24));

                sendList.add(Protocol.updateDesktop(1, 0, 0, 128, 64));

                g_all.order = A_SCORE_ADD_3_ORDER;
                commBinder.socketOpen();
            }
        });
        btn_a_minus_1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (g_all.order != IDLE_ORDER) {
                    Toast.makeText(MainActivity.this, "繁忙中...", Toast.LENGTH_SHORT).show();
                    return;
                }

                // At 0 the press does nothing. No frame is queued and order stays idle, so no
                // socket is opened.
                if (g_all.a.score <= 0) return;
                g_all.a.score--;
                tv_a_score.setText(String.format("%03d", g_all.a.score));

                sendList.add(Protocol.setWindowText(Protocol.getPoint(g_all.a.score), 0, 1, 0, 0, 0, 0x01, 0, 0, 0, 272, 528, 0, 16, 44, 24));

                sendList.add(Protocol.updateDesktop(1, 0, 0, 128, 64));

                g_all.order = A_SCORE_MINUS_1_ORDER;
                commBinder.socketOpen();
            }
        });
        // Foul count for team A, capped at 5 with a toast.
        btn_a_rule_add_1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (g_all.order != IDLE_ORDER) {
                    Toast.makeText(MainActivity.this, "繁忙中...", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (g_all.a.rule >= 5) {
                    Toast.makeText(MainActivity.this, "犯规次数最多5次", Toast.LENGTH_SHORT).show();
                    return;
                }

                g_all.a.rule++;
                String temp = "";
                // Builds one block per foul, so rule 3 gives "■■■" and rule 0 gives an empty row.
                for (int i = 0; i < g_all.a.rule; i++)
                    temp += "■";

                tv_a_rule.setText(temp);

                sendList.add(Protocol.setWindowText(Protocol.getBreakRules(g_all.a.rule), 0, 1, 0, 0, 0, 0x01, 0, 0, 1, 272, 512, 0, 40, 44, 8));

                sendList.add(Protocol.updateDesktop(1, 0, 0, 128, 64));

                g_all.order = A_RULE_ADD_1_ORDER;
                commBinder.socketOpen();
            }
        });
        // Lowering from 0 returns quietly, like the score minus button.
        btn_a_rule_minus_1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (g_all.order != IDLE_ORDER) {
                    Toast.makeText(MainActivity.this, "繁忙中...", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (g_all.a.rule <= 0) return;

                g_all.a.rule--;
                String temp = "";
                for (int i = 0; i < g_all.a.rule; i++)
                    temp += "■";

                tv_a_rule.setText(temp);

                sendList.add(Protocol.setWindowText(Protocol.getBreakRules(g_all.a.rule), 0, 1, 0, 0, 0, 0x01, 0, 0, 1, 272, 512, 0, 40, 44, 8));

                sendList.add(Protocol.updateDesktop(1, 0, 0, 128, 64));

                g_all.order = A_RULE_MINUS_1_ORDER;
                commBinder.socketOpen();
            }
        });
        // Team A timeouts. The text frame carries the prefix and the number, for example a stop of
        // 2 gives the label plus "2".
        btn_a_stop_add_1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (g_all.order != IDLE_ORDER) {
                    Toast.makeText(MainActivity.this, "繁忙中...", Toast.LENGTH_SHORT).show();
                    return;
                }

                g_all.a.stop++;
                tv_a_stop.setText(String.format("暂停%1d", g_all.a.stop));

                byte[] text = null;
                try {
                    text = ("暂停" + Integer.toString(g_all.a.stop)).getBytes("gb2312");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                sendList.add(Protocol.setWindowText(text, 0, 1, 0, 0, 0, 0x01, 0, 0, 3, 272, 512, 0, 48, 44, 16));

                sendList.add(Protocol.updateDesktop(1, 0, 0, 128, 64));

                g_all.order = A_STOP_ADD_1_ORDER;
                commBinder.socketOpen();
            }
        });
        // Stops at 0. No frame is sent when already at 0.
        btn_a_stop_minus_1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (g_all.order != IDLE_ORDER) {
                    Toast.makeText(MainActivity.this, "繁忙中...", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (g_all.a.stop <= 0) return;

                g_all.a.stop--;
                tv_a_stop.setText(String.format("暂停%1d", g_all.a.stop));

                byte[] text = null;
                try {
                    text = ("暂停" + Integer.toString(g_all.a.stop)).getBytes("gb2312");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                sendList.add(Protocol.setWindowText(text, 0, 1, 0, 0, 0, 0x01, 0, 0, 3, 272, 512, 0, 48, 44, 16));

                sendList.add(Protocol.updateDesktop(1, 0, 0, 128, 64));

                g_all.order = A_STOP_MINUS_1_ORDER;
                commBinder.socketOpen();
            }
        });

        // Team B handlers mirror team A's and change only b's counts, b's views and the argument
        // that places the frame on team B's side.
        btn_b_add_1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (g_all.order != IDLE_ORDER) {
                    Toast.makeText(MainActivity.this, "繁忙中...", Toast.LENGTH_SHORT).show();
                    return;
                }

                g_all.b.score++;
                tv_b_score.setText(String.format("%03d", g_all.b.score));

                sendList.add(Protocol.setWindowText(Protocol.getPoint(g_all.b.score), 0, 1, 0, 0, 0, 0x01, 0, 0, 0, 272, 528, 84, 16, 44, 24));

                sendList.add(Protocol.updateDesktop(1, 0, 0, 128, 64));

                g_all.order = B_SCORE_ADD_1_ORDER;
                commBinder.socketOpen();
            }
        });
        btn_b_add_2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (g_all.order != IDLE_ORDER) {
                    Toast.makeText(MainActivity.this, "繁忙中...", Toast.LENGTH_SHORT).show();
                    return;
                }

                g_all.b.score += 2;
                tv_b_score.setText(String.format("%03d", g_all.b.score));

                sendList.add(Protocol.setWindowText(Protocol.getPoint(g_all.b.score), 0, 1, 0, 0, 0, 0x01, 0, 0, 0, 272, 528, 84, 16, 44, 24));

                sendList.add(Protocol.updateDesktop(1, 0, 0, 128, 64));

                g_all.order = B_SCORE_ADD_2_ORDER;
                commBinder.socketOpen();
            }
        });
        btn_b_add_3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (g_all.order != IDLE_ORDER) {
                    Toast.makeText(MainActivity.this, "繁忙中...", Toast.LENGTH_SHORT).show();
                    return;
                }

                g_all.b.score += 3;
                tv_b_score.setText(String.format("%03d", g_all.b.score));

                sendList.add(Protocol.setWindowText(Protocol.getPoint(g_all.b.score), 0, 1, 0, 0, 0, 0x01, 0, 0, 0, 272, 528, 84, 16, 44, 24));

                sendList.add(Protocol.updateDesktop(1, 0, 0, 128, 64));

                g_all.order = B_SCORE_ADD_3_ORDER;
                commBinder.socketOpen();
            }
        });
        btn_b_minus_1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (g_all.order != IDLE_ORDER) {
                    Toast.makeText(MainActivity.this, "繁忙中...", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Same zero floor as team A. A press at 0 sends nothing.
                if (g_all.b.score <= 0) return;
                g_all.b.score--;
                tv_b_score.setText(String.format("%03d", g_all.b.score));

                sendList.add(Protocol.setWindowText(Protocol.getPoint(g_all.b.score), 0, 1, 0, 0, 0, 0x01, 0, 0, 0, 272, 528, 84, 16, 44, 24));

                sendList.add(Protocol.updateDesktop(1, 0, 0, 128, 64));

                g_all.order = B_SCORE_MINUS_1_ORDER;
                commBinder.socketOpen();
            }
        });
        btn_b_rule_add_1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (g_all.order != IDLE_ORDER) {
                    Toast.makeText(MainActivity.this, "繁忙中...", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Same 5-foul cap as team A.
                if (g_all.b.rule >= 5) {
                    Toast.makeText(MainActivity.this, "犯规次数最多5次", Toast.LENGTH_SHORT).show();
                    return;
                }

                g_all.b.rule++;
                String temp = "";
                for (int i = 0; i < g_all.b.rule; i++)
                    temp += "■";

                tv_b_rule.setText(temp);

                sendList.add(Protocol.setWindowText(Protocol.getBreakRules(g_all.b.rule), 0, 1, 0, 0, 0, 0x01, 0, 0, 1, 272, 512, 84, 40, 44, 8));

                sendList.add(Protocol.updateDesktop(1, 0, 0, 128, 64));

                g_all.order = B_RULE_ADD_1_ORDER;
                commBinder.socketOpen();
            }
        });
        btn_b_rule_minus_1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (g_all.order != IDLE_ORDER) {
                    Toast.makeText(MainActivity.this, "繁忙中...", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Returns quietly at 0 fouls.
                if (g_all.b.rule <= 0) return;

                g_all.b.rule--;
                String temp = "";
                for (int i = 0; i < g_all.b.rule; i++)
                    temp += "■";

                tv_b_rule.setText(temp);

                sendList.add(Protocol.setWindowText(Protocol.getBreakRules(g_all.b.rule), 0, 1, 0, 0, 0, 0x01, 0, 0, 1, 272, 512, 84, 40, 44, 8));

                sendList.add(Protocol.updateDesktop(1, 0, 0, 128, 64));

                g_all.order = B_RULE_MINUS_1_ORDER;
                commBinder.socketOpen();
            }
        });
        btn_b_stop_add_1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (g_all.order != IDLE_ORDER) {
                    Toast.makeText(MainActivity.this, "繁忙中...", Toast.LENGTH_SHORT).show();
                    return;
                }

                // No upper limit on timeouts, the same as team A.
                g_all.b.stop++;
                tv_b_stop.setText(String.format("暂停%d", g_all.b.stop));

                byte[] text = null;
                try {
                    text = ("暂停" + Integer.toString(g_all.b.stop)).getBytes("gb2312");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                sendList.add(Protocol.setWindowText(text, 0, 1, 0, 0, 0, 0x01, 0, 0, 3, 272, 512, 84, 48, 44, 16));

                sendList.add(Protocol.updateDesktop(1, 0, 0, 128, 64));

                g_all.order = B_STOP_ADD_1_ORDER;
                commBinder.socketOpen();
            }
        });
        btn_b_stop_minus_1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (g_all.order != IDLE_ORDER) {
                    Toast.makeText(MainActivity.this, "繁忙中...", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Returns quietly at 0 timeouts.
                if (g_all.b.stop <= 0) return;

                g_all.b.stop--;
                tv_b_stop.setText(String.format("暂停%d", g_all.b.stop));

                byte[] text = null;
                try {
                    text = ("暂停" + Integer.toString(g_all.b.stop)).getBytes("gb2312");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                sendList.add(Protocol.setWindowText(text, 0, 1, 0, 0, 0, 0x01, 0, 0, 3, 272, 512, 84, 48, 44, 16));

                sendList.add(Protocol.updateDesktop(1, 0, 0, 128, 64));

                g_all.order = B_STOP_MINUS_1_ORDER;
                commBinder.socketOpen();
            }
        });
    }

    /**
     * initPara must run before initUI and before the name views are filled, because the views show
     * the names that loadPara read. The service is bound last, so handlers can be wired before
     * commBinder exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initPara();
        initUI();
        tv_a_teamname.setText(g_all.a.teamname);
        tv_b_teamname.setText(g_all.b.teamname);
        initButton();

        // Links the activity to the socket service. On connect it keeps the binder and registers
        // the callbacks that drive the send queue.
        servConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast works because the bound service returns a CommBinder, which exposes the
                // socket calls and the service itself.
                commBinder = (CommService.CommBinder)service;
                commBinder.getService().setCallback(new CommService.Callback() {
                    @Override
                    public void onConnect(final boolean status) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (status) {
                                    // IDLE_ORDER ignores the connection, so a link with nothing
                                    // queued sends nothing. Every other code starts the sequence
                                    // the same way.
                                    switch (g_all.order) {
                                        case IDLE_ORDER:
                                            break;
                                        case ALL_RESET_ORDER:
                                        case SET_TEAMNAME_ORDER:
                                        case PERIOD_ORDER:
                                        case A_SCORE_ADD_1_ORDER:
                                        case A_SCORE_ADD_2_ORDER:
                                        case A_SCORE_ADD_3_ORDER:
                                        case A_SCORE_MINUS_1_ORDER:
                                        case A_RULE_ADD_1_ORDER:
                                        case A_RULE_MINUS_1_ORDER:
                                        case A_STOP_ADD_1_ORDER:
                                        case A_STOP_MINUS_1_ORDER:
                                        case B_SCORE_ADD_1_ORDER:
                                        case B_SCORE_ADD_2_ORDER:
                                        case B_SCORE_ADD_3_ORDER:
                                        case B_SCORE_MINUS_1_ORDER:
                                        case B_RULE_ADD_1_ORDER:
                                        case B_RULE_MINUS_1_ORDER:
                                        case B_STOP_ADD_1_ORDER:
                                        case B_STOP_MINUS_1_ORDER:
                                            // Only the head frame goes out now. Later frames are
                                            // sent one per reply in onRecv.
                                            commBinder.socketWrite(sendList.get(0));
                                            // The retry budget and timer are set right after the
                                            // write, so the first resend comes 2000 ms later if no
                                            // reply arrives.
                                            resendCount = 3;
                                            startTimeout(2000);
                                            break;
                                    }
                                } else {
                                    // A failed connect or a lost link stops the reply timeout,
                                    // discards the queued frames and unlocks the buttons. The counts
                                    // changed by the handler are kept.
                                    if (timer != null)
                                        timer.cancel();
                                    sendList.clear();
                                    g_all.order = IDLE_ORDER;
                                    Toast.makeText(MainActivity.this, "未连接上设备，请稍后再试！", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                    @Override
                    public void onRecv(final byte[] buf) {
                        // Logs every received byte in hex, one log line per byte.
                        Log.e(TAG, "onRecv");
                        for (int i = 0; i < buf.length; i++)
                            Log.e(TAG, i + "   " + Integer.toHexString(buf[i]));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Any reply counts as the acknowledgement of the head frame. The
                                // reply content is not checked. A reply with nothing in flight, as
                                // after the timeout gave up, is dropped.
                                if (sendList.size() == 0)
                                    return;
                                // Dropping the head means the frame just acknowledged is never
                                // resent.
                                sendList.remove(0);
                                if (sendList.size() != 0) {
                                    // The caller is already on the UI thread, so runOnUiThread
                                    // runs this block at once, before the enclosing run returns.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            commBinder.socketWrite(sendList.get(0));
                                            // Each frame gets its own budget of three writes, so
                                            // one slow frame does not use up another's retries.
                                            resendCount = 3;
                                            startTimeout(2000);
                                        }
                                    });
                                } else {
                                    // The timer field is left non-null. startTimeout cancels it
                                    // again before replacing it.
                                    timer.cancel();
                                    // Closing the socket and returning to idle ends the sequence.
                                    // The next button press opens a new connection.
                                    commBinder.socketClose();
                                    g_all.order = IDLE_ORDER;
                                    Log.e(TAG, "over");
                                }
                            }
                        });
                    }
                });
            }
        };
        // BIND_AUTO_CREATE starts the service if needed. onServiceConnected fires later and
        // asynchronously.
        Intent intent = new Intent(MainActivity.this, CommService.class);
        bindService(intent, servConn, Context.BIND_AUTO_CREATE);
    }
    /**
     * Saves the names, stops any pending retry and releases the service binding made in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        savePara();

        // Without the cancel, a pending tick could still fire and write through the binder after
        // the activity is gone.
        if (timer != null)
            timer.cancel();
        unbindService(servConn);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only the back key is handled. Every other key, and the back key's fall-through, goes to
        // the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                long secondTime = System.currentTimeMillis();
                // A second back press within 2000 ms of the first saves the names and exits, which
                // skips onDestroy. Otherwise the press only shows the hint and restarts the window.
                if (secondTime - firstTime > 2000) {
                    Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                    // Restarts the 2000 ms window from this press. Three slow presses each only
                    // show the hint again.
                    firstTime = secondTime;
                    return true;
                } else {
                    savePara();
                    // The names must be saved right before exiting, because System.exit ends the
                    // process at once.
                    System.exit(0);
                }
                break;
        }
        return super.onKeyUp(keyCode, event);
    }
}
