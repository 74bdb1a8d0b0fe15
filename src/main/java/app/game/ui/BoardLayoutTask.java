/*
 * Rebuilds all four card piles on the shared TableRenderer from a card grid and per-seat counts,
 * then calls showRoundDialog(true). It first empties the trick lists, the selection and every
 * seat's start and target position lists, so nothing from an earlier animation survives the new
 * layout. Pile i shows seat (seat + i) % 4, so pile 0 is the local seat and is the only pile whose
 * cards and textures come from the grid. Each pile lays its cards edge to edge when they fit its
 * span and otherwise overlaps them through LayoutUtils.
 */
package app.game.ui;

import app.game.draw.Bridge;
import math.LayoutUtils;

class BoardLayoutTask implements Runnable {
        private final GameBoardView host;
        /**
         * Passed with cellValues to textureForCardAt to pick each local card by its index.
         */
        private final Bridge.Card[][][] cellGrid; 
        /**
         * TableRenderer.sumRow on a seat's row gives how many cards that seat's pile gets.
         */
        private final int[][] cellValues; 
        


        BoardLayoutTask(GameBoardView host, Bridge.Card[][][] cellGrid, int[][] cellValues) {

            this.host = host;
            this.cellGrid = cellGrid;
            this.cellValues = cellValues;
        }

        @Override
        public void run() {
            host.renderer.trickCards.clear();
            host.renderer.trickSeats.clear();   
            
             TableRenderer t=host.renderer;
            Bridge.Card[][][] local=cellGrid;
            int[][]  cellcount=cellValues;
           // Seat count; with seat 3 the piles show seats 3, 0, 1 and 2.
           final int lt =4;
          
            t.selectedCard = null;
     
            for (int o = 0; o < lt; o++) {
                t.startPositions.get(o).clear();
                t.targetPositions.get(o).clear();

            }
            {
                t.cardPiles.get(0).clear();

                int count= TableRenderer.sumRow(cellcount, t.seat);
                float place_aware=t.cardGap;   
                // Usable width of the bottom row: 2 units less cardGap on each side, so a gap of
                // 0.25 leaves 1.5.
                float corrected_width=(( 1.0f-place_aware) * 2F) ;

                // Side by side only while count is below width over cardWidth: with 1.5 and 0.25
                // up to 5 cards fit and 6 or more overlap.
                if(count<corrected_width/ t.cardWidth){
                    int counter=0;
                    while(counter<count){
                        // Centres the row on x = 0: with 3 cards and cardWidth 0.25 the factors
                        // -1, 0 and 1 give -0.25, 0 and 0.25.
                        float x = ((( 1.0f-count) / 2.0f + counter) * t.cardWidth);
                        // Puts the card centre half a card above -aspectRatio + topMargin.
                        float y = -t.aspectRatio + t.topMargin + t.cardHeight / 2.0f;
                        float angle = 0.0f;
                        Bridge.Card card = t.textureForCardAt(local,cellcount, counter);
                        gl.Sprite texture = t.textureForCard(card);
                        t.cardPiles.get(0).add(new TableRenderer.TableCard( x,y, angle, card, texture));
                        ++counter;
                    }
                }else{
                    // not enough room side by side: spread the cards so they overlap
                    int counter = 0;
                    // One card width is held back, and -spread/2 is the left end of a span of this
                    // width centred on 0.
                    float spread = corrected_width - t.cardWidth;
                    while(counter<count){
                        float x = LayoutUtils.distribute(counter,count-1, spread, -spread/2);
                        float y = -t.aspectRatio + t.topMargin + t.cardHeight / 2.0f;
                        float angle = 0.0f;
                        Bridge.Card card = t.textureForCardAt(local, cellcount, counter);
                        gl.Sprite texture = t.textureForCard(card);
                        t.cardPiles.get(0).add(new TableRenderer.TableCard(x,y, angle, card, texture));
                        ++counter;
                    }
                }
            }

            {
                t.cardPiles.get(1).clear();

                // The next seat stands left of tableBounds[0] turned -90 degrees, so its fit test
                // uses the vertical span pileBounds[3] - pileBounds[1].
                int count = TableRenderer.sumRow(cellcount,(t.seat + 1) % lt);
                if(count<(t.pileBounds[3] -t.pileBounds[1])/t.cardWidth){
                    int counter = 0;
                    while(counter<count){
                        float y = ((( 1.0f-count) / 2.0f + counter) * t.cardWidth);
                        float x = t.tableBounds[0] - t.cardGap - t.cardHeight / 2.0f;
                        float angle = -90;
                        // Other seats' cards carry no identity: each is a Bridge.Card(3, 0) drawn
                        // with jokerImage, so only the count matters.
                        Bridge.Card card = new Bridge.Card(3, 0);
                        gl.Sprite texture = t.jokerImage;
                        // Negated before the shift by tableCenter[1], so card 0 gets the largest
                        // y.
                        y = -y + t.tableCenter[1];
                        t.cardPiles.get(1).add(new TableRenderer.TableCard(x, y, angle, card, texture));
                        ++counter;
                    }
                }else{
                    int counter = 0;
                    float spread = t.pileBounds[3] - t.pileBounds[1]- t.cardWidth;
                    while(counter<count){
                        // spreadReversed with a start of +spread/2, where the bottom pile uses
                        // distribute with -spread/2.
                        float y = LayoutUtils.spreadReversed(counter,count-1, spread, spread/2);
                        float x = t.tableBounds[0] - t.cardGap - t.cardHeight / 2.0f;
                        float angle = -90;
                        Bridge.Card card = new Bridge.Card(3, 0);
                        gl.Sprite texture = t.jokerImage;
                        y +=t.tableCenter[1];
                        t.cardPiles.get(1).add(new TableRenderer.TableCard(x, y, angle, card, texture));
                        ++counter;
                    }
                }
            }
            {
                t.cardPiles.get(2).clear();

                // The opposite seat sits above tableBounds[3] and is tested against the horizontal
                // span pileBounds[2] - pileBounds[0].
                int count = TableRenderer.sumRow(cellcount,(t.seat + 2) % lt);
                int counter = 0;
                if(count<(t.pileBounds[2] -t.pileBounds[0])/t.cardWidth){
                    while(counter<count){
                        // Negated offset: card 0 takes the largest x, the mirror of the bottom
                        // row.
                        float x = -((( 1.0f-count) / 2.0f + counter) * t.cardWidth);
                        float y = t.tableBounds[3] + t.cardGap + t.cardHeight / 2.0f;
                        float angle = 0.0f;
                        Bridge.Card card = new Bridge.Card(3, 0);
                        gl.Sprite texture = t.jokerImage;
                        t.cardPiles.get(2).add(new TableRenderer.TableCard( x,y, angle, card, texture));
                        ++counter;
                    }
                }else{
                    float spread = t.pileBounds[2] - t.pileBounds[0]- t.cardWidth;
                    while(counter<count){
                        float x = LayoutUtils.spreadReversed(counter,count-1, spread, spread/2);
                        float y = t.tableBounds[3] + t.cardGap + t.cardHeight / 2.0f;
                        float angle = 0.0f;
                        Bridge.Card card = new Bridge.Card(3, 0);
                        gl.Sprite texture = t.jokerImage;
                        t.cardPiles.get(2).add(new TableRenderer.TableCard( x,y, angle, card, texture));
                        ++counter;
                    }
                }
            }

            {
                t.cardPiles.get(3).clear();

                // The seat before the local one stands right of tableBounds[2] at 90 degrees; its
                // offsets are not negated, so card 0 has the smallest y.
                int count = TableRenderer.sumRow(cellcount,(t.seat + 3) % lt);
                int counter = 0;
                if(count<(t.pileBounds[3] -t.pileBounds[1])/t.cardWidth){
                    while(counter<count){
                        float x = t.tableBounds[2] + t.cardGap + t.cardHeight / 2.0f;
                        float y = ((( 1.0f-count) / 2.0f + counter) * t.cardWidth);
                        float angle = 90;
                        Bridge.Card card = new Bridge.Card(3, 0);
                        gl.Sprite texture = t.jokerImage;
                        y +=t.tableCenter[1];
                        t.cardPiles.get(3).add(new TableRenderer.TableCard( x,y, angle, card, texture));
                        ++counter;
                    }
                }else{
                    float spread = t.pileBounds[3] - t.pileBounds[1]- t.cardWidth;
                    while(counter<count){
                        float x = t.tableBounds[2] + t.cardGap + t.cardHeight / 2.0f;
                        float y = LayoutUtils.distribute(counter,count-1, spread, -spread/2);
                        float angle = 90;
                        Bridge.Card card = new Bridge.Card(3, 0);
                        gl.Sprite texture = t.jokerImage;
                        y +=t.tableCenter[1];
                        t.cardPiles.get(3).add(new TableRenderer.TableCard(x,y, angle, card, texture));
                        ++counter;
                    }
                }
            }

            host.renderer.showRoundDialog(true);
        }
    }
