/*
 * Lists a team's players and always ends the list with one extra invite cell. The item count and
 * the view type both depend on the list size, so the last position gets the invite layout and
 * every earlier one a member row filled from the matching player.
 */
package com.nortedor.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nortedor.R;
import com.nortedor.model.Player;

import java.util.List;

public class TeamMemberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_MEMBER = 0;
    private static final int TYPE_INVITE = 1;

    private List<Player> mPlayers;

    public TeamMemberAdapter(List<Player> players) {
        mPlayers = players;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        if (viewType == TYPE_INVITE){
            return new InviteHolder(
                    inflater.inflate(R.layout.item_invite_member, viewGroup, false));
        } else {
            return new MemberHolder(
                    inflater.inflate(R.layout.item_team_member, viewGroup, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // Invite cells carry no data, so only member rows are bound.
        if (getItemViewType(position) == TYPE_MEMBER) {
            Player player = mPlayers.get(position);
            MemberHolder holder = (MemberHolder) viewHolder;
            holder.name.setText(player.getUsername());
            player.loadSafeImage(holder.image);
        }
    }

    @Override
    public int getItemCount() {
        // The extra slot is the invite cell: three players give four items, an empty list gives
        // only the invite, and a null list shows nothing at all.
        return mPlayers == null ? 0 : mPlayers.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the final position is the invite, so with three players position 3 is the invite
        // and positions 0 to 2 are members.
        return position != getItemCount() - 1 ? TYPE_MEMBER : TYPE_INVITE;
    }

    private static class MemberHolder extends RecyclerView.ViewHolder{
        TextView name;
        ImageView image;
        public MemberHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.textName);
            image = itemView.findViewById(R.id.imageProfile);
        }
    }

    private static class InviteHolder extends RecyclerView.ViewHolder{

        public InviteHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
