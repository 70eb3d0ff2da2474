package app.audio;

import java.util.List;

import r2.h_2;

import v0.a1_2;
import v0.e0_2;
import v0.f0_2;
import v0.n;
import v0.n0_2;
import v0.p0_2;
import v0.q0_2;

import v2.p_2;

import x1.j0_2;

/**
 * Forwards player events to an AudioPlayerListener. Only playback-state, media-item and error
 * callbacks act.
 */
public final class PlayerEventListener
        implements q0_2.d {
    public AudioPlayerListener listener;
    public n player;
    public boolean releaseOnEnd;

    /**
     * releaseOnEnd true: the player is released before the listener hears of completion or an
     * error.
     */
    public PlayerEventListener(AudioPlayerListener audioPlayerListener, n p) {
        listener = audioPlayerListener;
        player = p;
        releaseOnEnd = true;
    }

    /**
     * The boolean argument is not read, and releaseOnEnd is always false here.
     */
    public PlayerEventListener(AudioPlayerListener audioPlayerListener, n p, boolean r) {
        listener = audioPlayerListener;
        player = p;
        releaseOnEnd = false;
    }

    @Override
    public final void A(boolean b) {

    }

    @Override
    public final void B(q0_2.c_2 events) {

    }

    @Override
    public final void D(o1.a_2 metadata) {

    }

    @Override
    public final void E(List list) {

    }

    @Override
    public final void H(float previousVolume) {

    }

    @Override
    public final void N(a1_2 t, int reason) {

    }

    @Override
    public final void P(int state) {
        // 4: reprodução concluída
        if (state == 4) {
            // Release happens before the callback, so onComplete must not rely on this player.
            if (releaseOnEnd)
                player.a();

            listener.onComplete();
        }
    }

    @Override
    public final void Q(boolean b, int j) {

    }

    @Override
    public final void U(q0_2.e_2 oldPosition, q0_2.e_2 newPosition, int reason) {

    }

    @Override
    public final void Y(boolean b) {

    }

    @Override
    public final void a(boolean b) {

    }

    @Override
    public final void a0(int first, int second) {

    }

    @Override
    public final void b() {

    }

    @Override
    public final void b0(n0_2 error) {

    }

    @Override
    public final void c() {

    }

    @Override
    public final void d(p_2 videoSize) {

    }

    @Override
    public final void f0(f0_2 mediaMetadata) {

    }

    @Override
    public final void g0(e0_2 mediaItem, int reason) {
        // Forwarded for every media item transition, whatever the reason.
        listener.onTrackChanged();
    }

    @Override
    public final void i(int i) {

    }

    @Override
    public final void i0(int value, boolean flag) {

    }

    @Override
    public final void j(boolean b, int j) {

    }

    @Override
    public final void k(boolean b) {

    }

    @Override
    public final void k0(q0_2.a_2 commands) {

    }

    @Override
    public final void l(int value) {

    }

    @Override
    public final void l0(boolean b) {

    }

    @Override
    public final void n(z0.a_2 cueGroup) {

    }

    @Override
    public final void r(int first, int second, int third, float ratio) {

    }

    @Override
    public final void s(List list) {

    }

    @Override
    public final void t(p0_2 playbackParameters) {

    }

    @Override
    public final void u(j0_2 tracks, h_2 selection) {

    }

    @Override
    public final void y(int value) {

    }

    @Override
    public final void z(n0_2 error) {
        // 4: concluída, 1: ociosa
        if(player.o() == 4 || player.o() == 1) {
            if(releaseOnEnd)
                player.a();

            // With releaseOnEnd, the player is already released when onError runs.
            listener.onError(error);
        }
    }
}
