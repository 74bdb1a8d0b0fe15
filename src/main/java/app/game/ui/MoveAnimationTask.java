/*
 * Moves one card from the local pile 0 into the trick and prepares the animation of the cards left
 * behind. The played card's pose goes to lastPlayFrom, each remaining card's present pose to
 * startPositions, and targetPositions gets the same bottom-row layout BoardLayoutTask uses, so
 * entry i of both lists belongs to card i of the pile.
 */
package app.game.ui;

import math.LayoutUtils;

class MoveAnimationTask implements Runnable {
        private final GameBoardView host;
        private final TableRenderer.TableCard tile;
        
        MoveAnimationTask(GameBoardView host, TableRenderer.TableCard tile) {
            this.host = host;
            this.tile = tile;
           
        }
        @Override
        public void run() {
            
            TableRenderer t= host.renderer;
            TableRenderer.TableCard counter= tile;
            t.selectedCard = null;
            t.animStart = System.currentTimeMillis();
            t. showBackground = false;
            t.lastPlayFrom = new float[]{counter.posX, counter.posY, counter.angle};
            // Removed before the position lists are built, so the played card gets no start or
            // target slot and the others close the gap.
            t.cardPiles.get(0).remove(counter);
            t. trickCards.add(counter);
            // The local seat goes in at the same index as the card in trickCards.
            t. trickSeats.add(t. seat);
            t. startPositions.get(0).clear();
            for (TableRenderer.TableCard card : t. cardPiles.get(0)) {
                t. startPositions.get(0).add(new float[]{card.posX, card.posY, card.angle});
            }
            t. targetPositions.get(0).clear();
            int count=t.cardPiles.get(0).size();
            float place_aware=t. cardGap;   
            float corrected_width=((1- place_aware) * 2) ;

            if(count<corrected_width/ t.cardWidth){
                int counter2=0;
                while(counter2<count){
                    // With 4 cards left and cardWidth 0.25 the targets are -0.375, -0.125, 0.125
                    // and 0.375.
                    float tempX = ((( 1.0f-count) / 2.0f + counter2) * t.cardWidth);
                    float tempY = -t.aspectRatio + t.topMargin + t.cardHeight / 2.0f;
                    float angle = 0.0f;
                    t. targetPositions.get(0).add(new float[]{tempX, tempY, angle});
                    ++counter2;
                }
            }else{
                // not enough room side by side: spread the cards so they overlap
                int counter2 = 0;
                float tv = corrected_width - t.cardWidth;
                while(counter2<count){
                    float tempX2 = LayoutUtils.distribute(counter2, count - 1, tv, -tv/2);
                    float tempY2 = -t.aspectRatio + t.topMargin + t.cardHeight / 2.0f;
                    float angle2 = 0.0f;
                    t. targetPositions.get(0).add(new float[]{tempX2, tempY2, angle2});
                    ++counter2;
                }
            }
            
        }
    }
