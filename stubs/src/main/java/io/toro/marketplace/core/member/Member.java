package io.toro.marketplace.core.member;

/**
 * Stand-in for the marketplace client's member. It is not final and keeps its no-argument
 * constructor, so that proxies can subclass it.
 */
public class Member
{
    private long id;
    private String email;
    private long newActivitiesCount;
    private long outstandingDownloadsCount;

    public long id() {return id;}

    public String email() {return email;}

    public long newActivitiesCount() {return newActivitiesCount;}

    public long outstandingDownloadsCount() {return outstandingDownloadsCount;}

    public static Builder builder() {return new Builder();}

    /**
     * A builder that starts from the given member, read through its methods.
     */
    public static Builder builder(Member member)
    {
        return builder().id(member.id())
            .email(member.email())
            .newActivitiesCount(member.newActivitiesCount())
            .outstandingDownloadsCount(member.outstandingDownloadsCount());
    }

    public static final class Builder
    {
        /**
         * The id of a member built without one.
         */
        private long id = -696891L;
        private String email;
        private long newActivitiesCount;
        private long outstandingDownloadsCount;

        private Builder() {}

        public Builder id(long id)
        {
            this.id = id;
            return this;
        }

        public Builder email(String email)
        {
            this.email = email;
            return this;
        }

        public Builder newActivitiesCount(long count)
        {
            this.newActivitiesCount = count;
            return this;
        }

        public Builder outstandingDownloadsCount(long count)
        {
            this.outstandingDownloadsCount = count;
            return this;
        }

        public Member build()
        {
            final Member member = new Member();
            member.id = id;
            member.email = email;
            member.newActivitiesCount = newActivitiesCount;
            member.outstandingDownloadsCount = outstandingDownloadsCount;
            return member;
        }
    }
}
