/*
 * Shows a rank-up banner that slides down from above the top edge, stays for a while, then slides
 * back out and hides itself. The constructor lays out three stacked, centred texts and parks the
 * sprite off screen with updates ignored. showNotification fills the texts and restarts the slide,
 * and onManagedUpdate moves through the showing, holding and hiding phases one step at a time.
 */
package com.jalrelin.spacedeathmatchrampage;

import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.text.Text;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;

public class RankNotification extends Sprite {

    /**
     * Time gathered toward the next animation step; it is reset to zero after each step, so
     * leftover time is dropped.
     */
    private float showTimer=0;

    /**
     * Number of steps counted while fully shown; counting to 100 and switching on the following
     * step makes the hold 101 steps.
     */
    private final int stopTimerIntervalTicks=100;
    private int stopTimer=0;
    private boolean showedUp=false;
    private boolean isShowing=true;
    private boolean isHiding=false;
    private float tickInterval=0.01f;
    /**
     * Pixels moved per step; a 120 pixel tall banner takes 12 steps to slide in.
     */
    private final float moveSpeed=10.0f;
    private float targetPosition=0.0f;
    
    private Text currentRankText, nextRankText;
	private Text rankUpTitle;

    public RankNotification(final float pX, final float pY, final ITextureRegion pTextureRegion, final VertexBufferObjectManager pVertexBufferObjectManager, final Font titleFont, final Font rankFont){
            super(pX, pY, pTextureRegion.getWidth(), pTextureRegion.getHeight(), pTextureRegion, pVertexBufferObjectManager);
            
            setPosition(MainActivity.CAMERA_WIDTH/2 - getWidth()/2, 0);
            
            // Texts get room for 1000 characters so later setText calls in showNotification can
            // use longer strings; the sample strings only give an initial width for centring.
            rankUpTitle = new Text(0, 0, titleFont, "Rank Up!", 1000, this.getVertexBufferObjectManager());
            rankUpTitle.setHorizontalAlign(HorizontalAlign.CENTER);
            // Centred on (width + 70) / 2, 35 pixels right of the sprite's middle: for a 400 pixel
            // wide sprite the centre line is at 235.
            rankUpTitle.setPosition(((getWidth()+70)/2) - rankUpTitle.getWidth()/2, 0);
            this.attachChild(rankUpTitle);
            
            currentRankText = new Text(0, 0, rankFont, "New rank: 1000000", 1000, this.getVertexBufferObjectManager());
            currentRankText.setHorizontalAlign(HorizontalAlign.CENTER);
            currentRankText.setPosition(((getWidth()+70)/2) - currentRankText.getWidth()/2, rankUpTitle.getHeight() +rankUpTitle.getY()+5);
            this.attachChild(currentRankText);
            
            nextRankText = new Text(0, 0, rankFont, "Rank up in 1000000 frags", 1000, this.getVertexBufferObjectManager());
            nextRankText.setHorizontalAlign(HorizontalAlign.CENTER);
            nextRankText.setPosition(((getWidth()+70)/2) - nextRankText.getWidth()/2, currentRankText.getY()+currentRankText.getHeight()+5);
            this.attachChild(nextRankText);
            
            // Starts hidden just above the top edge with updates ignored, so nothing animates
            // until showNotification is called.
            this.setVisible(false);
            this.setPosition(getX(), -getHeight());
            this.setIgnoreUpdate(true);
    }

    // Slides the notification in, holds it for a number of ticks, then slides it out
    @Override
    protected void onManagedUpdate(final float pSecondsElapsed) {
            // The frame that reaches tickInterval only adds time and the step runs on the next
            // frame, so steps come at most every second frame: 0 + 0.016 = 0.016 on one frame, a
            // step on the next.
            if(showTimer < tickInterval) {
                    showTimer += pSecondsElapsed;
            } else {
                    if(isShowing) {
                            // Clamping to 0 keeps a move that overshoots the top edge from leaving
                            // the banner partly lowered.
                            if(this.getY()<0) {
                                    this.setPosition(getX(), getY()+moveSpeed);
                                    if(this.getY()>0)
                                            this.setPosition(getX(), 0);
                            } else {
                                    this.setPosition(getX(), 0);
                                    isShowing = false;
                                    showedUp=true;
                                    stopTimer=0;
                            }
                    } else if(showedUp) {
                            if(stopTimer<stopTimerIntervalTicks) {
                                    stopTimer++;
                            } else {
                                    showedUp=false;
                                    isHiding=true;
                                    stopTimer=0;
                            }
                    } else if(isHiding) {
                            // Hiding ends once the banner is a full height above the top edge; it
                            // is then made invisible and updates stop until the next
                            // showNotification.
                            if(this.getY()>-getHeight()) {
                                    this.setPosition(getX(), getY()-moveSpeed); 
                            } else {
                                    isHiding=false;
                                    this.setVisible(false);
                                    this.setIgnoreUpdate(true);
                            }
                    }
                    showTimer = 0;
            }
    }

	/**
	 * Texts are re-centred after setText because their widths change with the new strings;
	 * resetting the position and all phase flags restarts the slide-in even if a banner is
	 * mid-hold or mid-hide.
	 */
	public void showNotification(String title, String rankText, String diffText) {
		rankUpTitle.setText(title);
		rankUpTitle.setPosition(((getWidth()+70)/2) - rankUpTitle.getWidth()/2, 0);
		currentRankText.setText(rankText);
		currentRankText.setPosition(((getWidth()+70)/2) - currentRankText.getWidth()/2, rankUpTitle.getHeight() +rankUpTitle.getY()+5);
		nextRankText.setText(diffText);
		nextRankText.setPosition(((getWidth()+70)/2) - nextRankText.getWidth()/2, currentRankText.getY()+currentRankText.getHeight()+5);

	            
		this.setPosition(getX(), -getHeight());
		showTimer = 0;
		targetPosition=this.getHeight();
		showedUp=false;
		isShowing = true;
		isHiding = false;
		this.setIgnoreUpdate(false);
		this.setVisible(true);
	}
}
