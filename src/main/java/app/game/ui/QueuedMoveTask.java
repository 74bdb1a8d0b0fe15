/*
 * Plays a card from the local seat on a TableRenderer2: it is taken out of seatCards[0], appended
 * to animCards with the local seat in animSeats, and its pose is kept in playedFrom. The cards
 * still held get their present poses in currentPos and a relaid row in targetPos, index for index
 * with seatCards[0], using either the side-by-side or the overlapping bottom-row layout.
 */
package app.game.ui;

import math.LayoutUtils;

class QueuedMoveTask implements Runnable {
        private final TableView session;
        private final TableRenderer2.PlayingCard move;

        public QueuedMoveTask(TableView bridgePage, TableRenderer2.PlayingCard counter) {
           session=bridgePage;
           move=counter;
        }

        @Override
        public void run() {
            
            TableRenderer2 t=session.renderer;
            TableRenderer2.PlayingCard  tp= move;
            t.hoveredCard = null;
            t.startTime = System.currentTimeMillis();
            t. highlightOn = false;
            t.playedFrom = new float[]{tp.posX, tp.posY, tp.rotation};
            // Done before counting, so count below is the hand size after the play, one card fewer
            // than before.
            t.seatCards.get(0).remove(tp);
            t. animCards.add(tp);
            t. animSeats.add(t. seat);
            t. currentPos.get(0).clear();
            for (TableRenderer2.PlayingCard card : t. seatCards.get(0)) {
                t. currentPos.get(0).add(new float[]{card.posX, card.posY, card.rotation});
            }
            t. targetPos.get(0).clear();
            {
                
            
            int count=t.seatCards.get(0).size();
            float place_aware=t. margin;   
            float corrected_width=((1- place_aware) * 2) ;

            // Same fit test as the other bottom rows with margin as the gap: a margin of 0.25
            // leaves 1.5, so with cardWidth 0.25 up to 5 cards sit side by side and 6 or more
            // overlap.
            if(count<corrected_width/ t.cardWidth){
                int counter2=0;
                while(counter2<count){
                    float tempX = ((( 1.0f-count) / 2.0f + counter2) * t.cardWidth);
                     float tempY = -t.aspect + t.topMargin + t. cardHeight / 2;
                    float angle = 0.0f;
                    t. targetPos.get(0).add(new float[]{
                           tempX,
                            tempY, angle
                    });
                    ++counter2;
                }
            }else{
                // not enough room side by side: spread the cards so they overlap
                int counter2 = 0;
                float tv = corrected_width - t.cardWidth;
                while(counter2<count){
                    float tempX2 = LayoutUtils.distribute(counter2, count - 1, tv, -tv/2);
                    float tempY2 = -t.aspect + t.topMargin + t. cardHeight / 2;
                    float angle2 = 0.0f;
                    t. targetPos.get(0).add(new float[]{
                            tempX2, tempY2, angle2
                    });
                    ++counter2;
                }
            }
            }
            
        }
    }
